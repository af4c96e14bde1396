/*
 * Sends and receives Messages as single L2CAP packets, each framed as a four-byte big-endian type
 * followed by the body bytes.
 */
import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

final public class PacketIO {
 
    
    
    public static void send(L2CAPConnection btConn, Message msg) throws IOException
    {
        //get type
        int type = msg.getType();
        
        // the type is written as four big-endian bytes before the body
        byte[] multiByte = new byte[4];
  
        // Fills from the last byte backwards, so type 0x0102 becomes 00 00 01 02.
        for (int i = 3; i >= 0; i--) 
        {
            multiByte[i] = (byte) type;	
            type >>= 8;
        }//for
        
        // The body's whole backing array is sent, not just its written part.
        byte[] data = new byte[multiByte.length + msg.getBody().getData().length];
        
        System.arraycopy(multiByte, 0, data, 0, multiByte.length);
        System.arraycopy(msg.getBody().getData(), 0, data, multiByte.length, msg.getBody().getData().length);
        
        btConn.send(data);
    
        
    }//send
 
    
    
    
    /**
     * size caps the packet that can be received. A packet shorter than the four type bytes is
     * rejected with an IOException, and the body is everything after those bytes.
     */
    public static Message receive(L2CAPConnection btConn, int size) throws IOException
    {
        //get type 0-3
        byte[] byteStream = new byte[size];
        
        int receivedDataSize = btConn.receive(byteStream);
        
        if (receivedDataSize < 4 || receivedDataSize > byteStream.length)
        {
            throw new IOException("Invalid packet length: " + receivedDataSize);
        }
            
        int type = 0;
        
        for (int i = 0; i < 4; i++) 
        {
            type <<= 8;
            // Masking with 0xff stops negative bytes from sign-extending into the higher bits.
            type |= (0xff & byteStream[i]);
        }

        byte[] body = new byte[receivedDataSize-4];
        
        System.arraycopy(byteStream,4,body,0,(receivedDataSize-4));
        
        return new Message(type, body);
    }//receive
}//Class
