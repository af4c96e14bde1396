/*
 * Runs the game loop and the input layer on a full-screen canvas. A thread started by showSplash
 * updates the current screen, repaints it synchronously and spends at least 50 ms per frame. Key
 * and pointer callbacks fill the static keys and prevKeys arrays, which the screen updates read
 * and reset with clearKeys. screenState selects both the update and the paint routine. A modal
 * dialog with up to three labelled commands can overlay any screen and gets the soft keys first.
 * Once rotation is chosen, frames are drawn into an off-screen image of swapped size and copied
 * out rotated.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Sets the static instance used elsewhere, reads the real screen size and decides the soft-key
     * mapping before any key event arrives.
     */
    public GameCanvas() {
        this.setFullScreenMode(true);
        System.gc();
        instance = this;
        // devices reporting -20 for FIRE send soft keys as -21 / -22
        useSoftKeyMap = getKeyCode(Canvas.FIRE) == -20;
        
        screenWidth = getWidth();
        screenHeight = getHeight();
        
        updateCenter();
    }

    /**
     * Must run again whenever screenWidth or screenHeight change, as when the splash swaps them
     * for rotation; for example, 240x320 gives a center of 120,160.
     */
    public static void updateCenter() {
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
    }
    static GameCanvas instance;
    static boolean running;
    /**
     * Slots 0-9 are the digit keys, and 2, 4, 6, 8 and 5 also stand for up, left, right, down and
     * fire. Slot 10 is star, 11 is hash, 12 is the left soft key and 13 the right soft key. keys
     * latches a press until clearKeys; prevKeys is set on press and cleared on release, so it
     * tells whether a key is still held.
     */
    static boolean[] keys = new boolean[14];
    static boolean[] prevKeys = new boolean[14];
    /**
     * Set on pointer release and cleared by clearKeys; the splash screen turns it into soft-key
     * presses.
     */
    static boolean pointerTapped;
    public static int pointerX;
    public static int pointerY;
    static int screenWidth;
    static int screenHeight;
    static int centerX, centerY;
    private static boolean useSoftKeyMap;
    /**
     * Selects the routine in both run and renderScreen: 1 race, 2 loading text, 3 splash, 4 main
     * menu, 8 seat table, 9 connecting, 10 device list, and 7 and 11-14 the other RaceGame menus.
     */
    public static int screenState;
    /**
     * Created by the splash with swapped width and height once rotation is accepted; useBackBuffer
     * then routes paint through it and remaps the arrow directions.
     */
    public static Image backBuffer;
    public static boolean useBackBuffer;
    
    // when the screen is rotated (useBackBuffer) the directions are remapped
    protected final void keyPressed(int keyCode) { 
    	  
        // With the alternate mapping, the game action is checked first. Under rotation, up sets
        // slot 4, left 8, right 2 and down 6. Any other key falls through with -21 and -22 renamed
        // to the usual -6 and -7 soft-key codes.
        if (useSoftKeyMap) { 
        switch (getGameAction(keyCode))
        {
        case Canvas.UP:
            if (useBackBuffer) {
                prevKeys[4] = keys[4] = true;
            } else
                prevKeys[2] = keys[2] = true;
            return;
        case Canvas.LEFT:
            if (useBackBuffer) {
                prevKeys[8] = keys[8] = true;
            } else
                prevKeys[4] = keys[4] = true;
            return;
        case Canvas.RIGHT:
            if (useBackBuffer) {
                prevKeys[2] = keys[2] = true;
            } else
                prevKeys[6] = keys[6] = true;
            return;
        case Canvas.DOWN:
            if (useBackBuffer) {
                prevKeys[6] = keys[6] = true;
            } else
                prevKeys[8] = keys[8] = true;
            return;
        case Canvas.FIRE:
            prevKeys[5] = keys[5] = true; //middle
            return;
        }
            if (keyCode == -21) {
	   	    		keyCode = -6;
	   	    	}
	            else if (keyCode == -22) {
	   	    		keyCode = -7;
	   	    	}
                
        }//if
        // Raw codes are checked before game actions, so digit keys land in their own slots without
        // rotation. -5 counts as fire, -6 or -21 as the left soft key and -7 or -22 as the right
        // one. Star and hash set only prevKeys.
        switch (keyCode) {
            case -5:
                prevKeys[5] = keys[5] = true;
                return; 
                
	      case -21:
	      case -6:
		   prevKeys[12] = keys[12] = true;
		   return;
	      case -22:
	      case -7:
		   prevKeys[13] = keys[13] = true;
		   return;
                   
            case '*':
                prevKeys[10] = true;
                return;
            case '#':
                prevKeys[11] = true;
                return;
            case '0': case '1': case '2': case '3': case '4':
            case '5': case '6': case '7': case '8': case '9':
                prevKeys[keyCode - '0'] = keys[keyCode - '0'] = true;
                return;
        }
       // Fallback for keys with no raw mapping above, such as arrow keys, using the same rotation
       // remap as the first switch.
       switch (getGameAction(keyCode)) {
            case UP:
                if (useBackBuffer) {
                    prevKeys[4] = keys[4] = true;
                } else
                    prevKeys[2] = keys[2] = true;
                break;
            case LEFT:
                if (useBackBuffer) {
                    prevKeys[8] = keys[8] = true;
                } else
                    prevKeys[4] = keys[4] = true;
                break;
            case RIGHT:
                if (useBackBuffer) {
                    prevKeys[2] = keys[2] = true;
                } else
                    prevKeys[6] = keys[6] = true;
                break;
            case DOWN:
                if (useBackBuffer) {
                    prevKeys[6] = keys[6] = true;
                } else
                    prevKeys[8] = keys[8] = true;
                break;
            case FIRE:
                prevKeys[5] = keys[5] = true; //middle
                break;
        }
    }

    /**
     * Mirrors keyPressed with the same mapping but clears only prevKeys. keys stays latched until
     * clearKeys, so a press released within one frame is still seen by the next update.
     */
    protected final void keyReleased(int keyCode) {
        if (useSoftKeyMap)
        {
	         switch(getGameAction(keyCode))
	         {
	             case Canvas.UP:
	                if (useBackBuffer) {
	                    prevKeys[4] = false;
	                } else
	                    prevKeys[2] = false;
	                return;
	             case Canvas.LEFT:
	                if (useBackBuffer) {
	                    prevKeys[8] = false;
	                } else
	                    prevKeys[4] = false;
	                return;
	             case Canvas.RIGHT:
	                if (useBackBuffer) {
	                    prevKeys[2] = false;
	                } else
	                    prevKeys[6] = false;
	                return;
	             case Canvas.DOWN:
	                if (useBackBuffer) {
	                    prevKeys[6] = false;
	                } else
	                    prevKeys[8] = false;
	                return;
	             case Canvas.FIRE:
	                prevKeys[5] = false; //middle
	                return;
             }
            if (keyCode == -21) {
	   	    		keyCode = -6;
	   	    	}
	            else if (keyCode == -22) {
	   	    		keyCode = -7;
	   	    	}
                
        }//if
        switch (keyCode) {
            case -5:
                prevKeys[5] = false;
                return;
                
      case -21:
      case -6:
	   prevKeys[12] = false;
	   return;
      case -22:
      case -7:
	   prevKeys[13] = false;
	   return;
                   
            case '*':
                prevKeys[10] = false;
                return;
            case '#':
                prevKeys[11] = false;
                return;
            case '0': case '1': case '2': case '3': case '4':
            case '5': case '6': case '7': case '8': case '9':
                prevKeys[keyCode - '0'] = false;
                return;
        }//switch.  
        
        switch (getGameAction(keyCode))//check by gameaction incase of when in landscape mode 
        {
            case UP:
                if (useBackBuffer) {
                    prevKeys[4] = false;
                } else
                    prevKeys[2] = false;
                break;
            case LEFT:
                if (useBackBuffer) {
                    prevKeys[8] = false;
                } else
                    prevKeys[4] = false;
                break;
            case RIGHT:
                if (useBackBuffer) {
                    prevKeys[2] = false;
                } else
                    prevKeys[6] = false;
                break;
            case DOWN:
                if (useBackBuffer) {
                    prevKeys[6] = false;
                } else
                    prevKeys[8] = false;
                break;
            case FIRE:
                prevKeys[5] = false; //middle
                break;
        }
    }//keyReleased

    protected final void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    /**
     * A release counts as a tap; press and drag only track the position.
     */
    protected final void pointerReleased(int x, int y) {
        pointerTapped = true;
        pointerX = x;
        pointerY = y;
    }

    
    
    /**
     * Drops latched presses and the pending tap but leaves prevKeys, so held-key state survives.
     * Screens call it after acting on a key so the same press is not handled again next frame.
     */
    static void clearKeys() {
        pointerTapped = false;
        for (int i = 0; i < keys.length; i++) {
            keys[i] = false;
        }
    }

    /**
     * Draws the screen selected by screenState, then the dialog on top. An exception from a screen
     * is printed, and the dialog is still drawn.
     */
    private static void renderScreen(Graphics g) {
        try {
            switch (screenState) {
                case 7:
                    RaceGame.paintModeMenu(g);
                    break;

                case 2:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    TextDrawer.drawString(g, "Now loading", centerX, centerY, 2);
                    break;

                // Java's remainder keeps the sign of the dividend, so the grid starts 0 to 23 px
                // left of and above the edge and scrolls diagonally as frameCounter grows;
                // frameCounter 30 gives an offset of -6. Squares where column plus row is even are
                // black, and the others take a tint that differs between the first prompt and the
                // later ones.
                case 3: {
                    // scrolling checkerboard background
                    int x = -RaceGame.frameCounter % 24;
                    int column = 0;
                    while (x < screenWidth) {
                        int y = -RaceGame.frameCounter % 24;
                        int row = 0;
                        while (y < screenHeight) {
                            if ((column + row) % 2 == 0) {
                                g.setColor(0);
                            } else if (SplashScreen.state == 0) {
                                g.setColor(0x051900);
                            } else {
                                g.setColor(0x202100);
                            }
                            g.fillRect(x, y, 24, 24);
                            y += 24;
                            row++;
                        }
                        x += 24;
                        column++;
                    }
                    // The logo sits 30 px above center and the prompt 5 px below it. States 0 and
                    // 1 each show one question, answered with the left and right soft-key labels
                    // drawn at the bottom corners and handled in run.
                    g.drawImage(SplashScreen.lg, screenWidth >> 1, centerY - 30, Graphics.HCENTER | Graphics.VCENTER);
                    if (SplashScreen.state == 0) {
                        TextDrawer.drawString(g, "Bạn có muốn bật nhạc?", centerX, centerY + 5, 2);
                    }
                    if (SplashScreen.state == 1) {
                        TextDrawer.drawString(g, "Bạn có xoay màn hình?", centerX, centerY + 5, 2);
                    }
                    TextDrawer.drawString(g, "Có", 4, screenHeight - 13, 0);
                    TextDrawer.drawString(g, "Không", screenWidth - 4, screenHeight - 13, 1);
                    break;
                }

                case 11:
                    RaceGame.paintCourseSelect(g);
                    break;

                case 1:
                    RaceGame.paintGame(g);
                    break;

                case 8:
                    SeatTable.render(g);
                    break;

                case 9:
                    ConnectingScreen.paint(g);
                    break;

                case 10:
                    DeviceListScreen.paint(g);
                    break;

                case 14:
                    RaceGame.paintUpgradeMenu(g);
                    break;
                case 12:
                    RaceGame.paintCharMenu(g);
                    break;
                case 13:
                    RaceGame.paintCourseMenu(g);
                    break;
                case 4:
                    RaceGame.paintMainMenu(g);
                    break;

            }//switch of screenState


            

        } //try
        catch (Exception t) {
            t.printStackTrace();
        }

        

        // The box grows by 18 px per line but its half-height never drops below 40. With a 320 px
        // screen and 3 lines, dialogY is 132 and dialogH 38 is raised to 40, so the frame spans
        // 121 to 201.
        if (dialogShown) {
            int dialogY = (screenHeight >> 1) - ((dialogLines.length * 18) >> 1) - 1;
            int dialogH = (screenHeight >> 1) - dialogY + 10;

            if (dialogH < 40) {
                dialogH = 40;
            }

            g.setColor(0x333333);
            g.drawRect(10, (screenHeight >> 1) - (dialogH - 1), screenWidth - 20, dialogH << 1);

            g.setColor(0x111111);
            g.fillRect(11, (screenHeight >> 1) - (dialogH - 2), screenWidth - 22, (dialogH << 1) - 1);

            for (int i = 0; i < dialogLines.length; i++) {
                TextDrawer.drawString(g, dialogLines[i], (screenWidth >> 1), dialogY + (i * 18), 2);
            }

            // A black 20 px bar at the bottom carries the command labels, aligned left, center and
            // right; null commands are skipped.
            g.setColor(0);
            g.fillRect(0, screenHeight - 20, screenWidth, 20);

            if (leftCommand != null) {
                TextDrawer.drawString(g, leftCommand.label, 4, screenHeight - (20 - 4), 0);
            }

            if (centerCommand != null) {
                TextDrawer.drawString(g, centerCommand.label, (screenWidth >> 1), screenHeight - (20 - 4), 2);
            }

            if (rightCommand != null) {
                TextDrawer.drawString(g, rightCommand.label, screenWidth - 4, screenHeight - (20 - 4), 1);
            }
        }
    }//renderScreen

    
	/**
	 * backBuffer must exist whenever useBackBuffer is true; the splash creates it before setting
	 * the flag.
	 */
	protected final void paint (Graphics g) 
	{
		//if cần thiết, draw lại bằng backbuffer 
	        if (useBackBuffer)
	        {
	        	//vẽ lên backbuffer
	        	renderScreen(backBuffer.getGraphics());
	        	
	        	//vẽ từ backbuffer ra ngoài màn hình (transform 5 = rotate 90°)
	        	g.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 5, 0, 0, 0);
	        } 
	        else
	        renderScreen(g);
	}//paint

    /**
     * Runs until running is cleared, then ends the MIDlet. Each frame advances frameCounter, lets
     * an open dialog take the soft keys and fire, updates the current screen, repaints, and waits
     * out the rest of 50 ms.
     */
    public final void run() {
        running = true;
        while (running) {
            long startTimeInMilis = System.currentTimeMillis();
            try {
                // Keeps the counter within 0..10000: after the increment reaches 10001 it is reset
                // to 0.
                RaceGame.frameCounter++;
                if (RaceGame.frameCounter > 10000) {
                    RaceGame.frameCounter = 0;
                }

                // The dialog takes soft keys and fire first, in the order left, right, center. The
                // keys are then cleared so the screen update further down in the same frame does
                // not also act on them.
                if (dialogShown) {
                    if (keys[12] && leftCommand != null) {
                        leftCommand.action.execute();
                    } else if (keys[13] && rightCommand != null) {
                        rightCommand.action.execute();
                    } else if (keys[5] && centerCommand != null) {
                        centerCommand.action.execute();
                    }

                    clearKeys();
                }

                switch (screenState) {
                    case 7:
                        RaceGame.updateModeMenu();
                        break;

                    case 3:
                        // A tap inside the bottom 20 px bar becomes a left or right soft-key
                        // press, depending on which half of the screen it falls in.
                        if (pointerTapped) {

                            if (pointerY > (screenHeight - 20)) {

                                if (pointerX < centerX) {
                                    keys[12] = true;

                                } else
                                {
                                    keys[13] = true;  
                                  
                                }
                               
                            }

                            pointerTapped = false;
                        }

                        // State 2 means both questions are answered, so the main menu opens.
                        // Before that, the size is re-read from the canvas every frame. Once the
                        // rotation swap is done the state is already 2, so the swapped values are
                        // not overwritten.
                        if (SplashScreen.state == 2) {
                            System.gc();
                            RaceGame.showMainMenu();
                        } else {
                            screenWidth = instance.getWidth();
                            screenHeight = instance.getHeight();

                            if (keys[12]) {
                            	
                                clearKeys();
                                

                                if (SplashScreen.state == 0) {

                                    CMidlet.soundFailed = false;
                                }
                                // Accepting rotation swaps the dimensions, so 240x320 becomes
                                // 320x240. It then recomputes the center and allocates the
                                // off-screen image in the new size before enabling it, so paint
                                // never sees the flag without a buffer.
                                if (SplashScreen.state == 1) {
                                    
                                    int temp = screenWidth;
                                    screenWidth = screenHeight;
                                    screenHeight = temp;
                                    updateCenter();
                                    
                                	GameCanvas.backBuffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
                                	GameCanvas.useBackBuffer = true;
                                }

                                SplashScreen.state++;

                            } else if (keys[13]) {
                                clearKeys();
                                

                                // Declining the first question sets soundFailed; declining the
                                // second keeps drawing unrotated.
                                if (SplashScreen.state == 0) {

                                    CMidlet.soundFailed = true;
                                }
                                if (SplashScreen.state == 1) {
                                	 GameCanvas.useBackBuffer = false;
                                }
                                SplashScreen.state++;
                            }

                            // Discards any other key pressed on the splash.
                            clearKeys();
                        }
                        break;

                    case 11:
                        RaceGame.updateCourseMenu();
                        break;

                    case 1:
                        RaceGame.updateGame();
                        break;

                    case 8:
                        SeatTable.handleInput();
                        break;

                    case 9:
                        ConnectingScreen.tick();
                        break;

                    case 10:
                        DeviceListScreen.update();
                        break;

                    case 14:
                        RaceGame.updateUpgradeMenu();
                        break;
                    case 12:
                        RaceGame.updateCharMenu();
                        break;
                    case 13:
                        RaceGame.updateOptions();
                        break;
                    case 4:
                        RaceGame.updateMainMenu();
                        break;


                }//switch of screenState

            } catch (Exception e) {
                e.printStackTrace();

            }

            // serviceRepaints blocks until paint has run, so the frame is drawn before the wait.
            // The yield loop then holds each frame to at least 50 ms, and a slower frame starts
            // the next one at once.
            repaint();
            serviceRepaints();
            while ((System.currentTimeMillis() - startTimeInMilis) < 50) {
                Thread.yield();
            }
        }//while
        CMidlet.instance.notifyDestroyed();
    }//run



    
    
    /**
     * Dialog state is static, so only one dialog exists at a time, and showing another replaces
     * it.
     */
    private static boolean dialogShown = false;
    private static String[] dialogLines;
    private static LabeledAction leftCommand;
    private static LabeledAction centerCommand;
    private static LabeledAction rightCommand;

    /**
     * A missing logo is ignored, leaving SplashScreen.lg unchanged. Each call starts another loop
     * thread on this canvas.
     */
    public final void showSplash() {
        try {
            SplashScreen.lg = Image.createImage("/lg.png");
        } catch (Exception e) {
        }
        
        
        screenState = 3;
        
        
        new Thread(this).start();
    }

    /**
     * Wraps the message to the screen width minus 40 px. Any command may be null, and run then
     * ignores its key.
     */
    public static void showDialog(String message, LabeledAction left, LabeledAction center, LabeledAction right) {
        dialogLines = TextDrawer.wrapText(message, screenWidth - 40);
        leftCommand = left;
        rightCommand = right;
        centerCommand = center;
        dialogShown = true;
    }

    private static void showDialogLines(String[] lines, LabeledAction left, LabeledAction center, LabeledAction right) {
        dialogLines = lines;
        leftCommand = left;
        rightCommand = right;
        centerCommand = center;
        dialogShown = true;
    }

    /**
     * Yes and the unlabelled center slot both run the given action, so fire also confirms; No runs
     * a CloseAction.
     */
    public static void showConfirm(String message, Command2 action) {
        String[] lines = TextDrawer.wrapText(message, screenWidth - 40);
        showDialogLines(lines, new LabeledAction("Yes", action), new LabeledAction("", action), new LabeledAction("No", new CloseAction()));
    }

    /**
     * Only the center OK command is set, and it runs a DisconnectAction.
     */
    public static void showMessage(String message) {
        String[] lines = TextDrawer.wrapText(message, screenWidth - 40);
        showDialogLines(lines, null, new LabeledAction("OK", new DisconnectAction()), null);
    }

    /**
     * Leaves the lines and commands in place; the next show call replaces them.
     */
    public static void hideDialog() {
        dialogShown = false;
    }
}//main class
