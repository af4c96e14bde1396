/*
 * Shows the Bluetooth device names found by a scan, with an animated progress line, and lets the
 * player pick one to connect to. All state is static: reset clears the list, addDevice appends
 * names, update reads keys each frame and paint draws the list. Picking a device asks the client
 * transport to search its services and switches to the connecting screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final public class DeviceListScreen {

    
    /**
     * Index of the highlighted device. It is set to 0 when the first device is added, and up and
     * down keep it within 0..size-1.
     */
    private static int selected = -1;

    
    /**
     * Nine frames; update advances one per frame and wraps back to 0 after the last.
     */
    private static String[] dots = { "/........", "./.......", "../......", ".../.....", "..../....", "...../...", "....../..", "......./.", "......../" };
    private static int dotIndex = 0;
    
    
    public static boolean scanFinished;
    private static Vector devices;

    public DeviceListScreen() {
    }

    

    /**
     * Must run before update, paint or addDevice, since they use the list it creates; it does not
     * reset selected.
     */
    public static void reset() {
        scanFinished = false;
        devices = new Vector();
    }

    public static void update() {
        
        // Input is ignored until the scan has finished and found something. Fire or either soft
        // key connects to the selected index, and up and down move it with clamping; for example,
        // down at index 2 of 3 devices stays at 2.
        if (scanFinished && devices.size() > 0) {

            // chọn để connect
            if (GameCanvas.keys[5] || GameCanvas.keys[12] || GameCanvas.keys[13]) {
                GameCanvas.clearKeys();
                CMidlet.client.transport.searchServices(selected);

                ConnectingScreen.connected = false;
                GameCanvas.screenState = 9;
            } else if (GameCanvas.keys[2]) { // lên 
                GameCanvas.clearKeys();
                selected--;
                if (selected < 0) {
                    selected = 0;
                }
            } else if (GameCanvas.keys[8]) { // xuống 
                GameCanvas.clearKeys();
                selected++;
                if (selected >= devices.size()) {
                    selected = devices.size() - 1;
                }
            }
        }

        dotIndex++;

        if (dotIndex == dots.length) {
            dotIndex = 0;
        }
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);

        int devCount = devices.size();       
        if (scanFinished) {
            if (devCount == 0)
                FontRenderer.drawString(g, "không tìm thấy", GameCanvas.centerX, 10, 2);
             else {
                FontRenderer.drawString(g, "đã dò xong", GameCanvas.centerX, 10, 2);
                TextDrawer.drawString(g, "Xin chọn:", GameCanvas.centerX, 40, 2);
                
            }
        } else {
            FontRenderer.drawString(g, "đang dò mạng...", GameCanvas.centerX, 10, 2);
            TextDrawer.drawString(g, dots[dotIndex], GameCanvas.centerX, 40, 2);
        }

        // vẽ thiết bị
        for (int i = 0; i < devCount; i++) {
            String dev = (String) devices.elementAt(i);
            String message = "";

            if (i == selected) {
                message = "/" + dev;
            } else {
                message = "   " + dev;
            }
    

            TextDrawer.drawString(g, message, 10, 60 + (i * 20), 0);
        }
    }

    public static void addDevice(String friendlyName) {
        
        devices.addElement(friendlyName);
        
        if (devices.size() == 1) {
            selected = 0;
            
        }
    }
}
