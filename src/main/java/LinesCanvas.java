import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class LinesCanvas extends Canvas implements Runnable {
   static final int[] pulseColorsA = {
      16231850, 15562089, 16711680, 13500673,
      10289409, 13500673, 16711680, 15562089
   };
   static final int[] pulseColorsB = {
      11184887, 6911469, 255, 65998,
      65949, 65998, 255, 6911469
   };
   static final byte[] animFrames = {
      5, 6, 7, 2, 1, 3
   };
   public static final String[] menuImageNames = {
      "abcr.png", "num.png", "mspl.png", "mbar.png", "mbott.png", "mbars.png",
      "mplaq.png", "uarr.png", "darr.png"
   };
   public static final String[] gameImageNames = {
      "abcr.png", "num.png", "bgree.png", "bcyan.png", "bred.png", "bwhit.png",
      "bmage.png", "bblue.png", "bblac.png", "ballc.png", "bblwh.png",
      "bredb.png", "bgrmg.png", "bbomb.png", "bpara.png", "blgre.png",
      "blcya.png", "blred.png", "blwhi.png", "blmag.png", "blblu.png",
      "blbla.png", "expl1.png", "expl2.png", "expl3.png", "expl4.png",
      "expl5.png", "tile1.png", "tile2.png", "tile3.png", "tile4.png",
      "sball.png", "mball.png", "right.png", "mblok.png", "ui01.png",
      "ui02.png", "ui03.png", "ui04.png", "ui05.png"
   };
   public static int levelGoal = 150;
   public static int bonusBalls = 0;
   public static int specialInterval = 30;
   public static int specialBallsLeft = 2;
   private static LinesGame midlet;
   private Display display;
   private Thread gameThread;
   static int[] glyphWidths = {
      6, 6, 6, 6, 6, 6, 6, 6, 4, 6, 6, 6, 8, 7, 6, 6, 7, 6, 6, 6, 6, 6, 8, 6,
      6, 6, 4, 3, 6, 6, 3, 4, 5, 5, 6, 5, 9, 8, 4, 5, 4, 4, 9, 8
   };
   static int[] digitWidths = {
      7, 6, 7, 7, 7, 7, 7, 7, 7, 7
   };
   static int[] glyphOffsetX = null;
   static int[] glyphOffsetY = null;
   static int[] digitOffsets = null;
   static Vector textLines = null;
   private static Image logoImage = null;
   private static Image fontImage = null;
   private static Image spareImage = null;
   private static Image[] images = null;
   private static Image listBuffer = null;
   private static Image titleBuffer = null;
   private static Image auxImage = null;
   private static Image boardImage = null;
   static int pendingKey;
   static boolean soundFlag = false;
   static boolean vibrateFlag = false;
   static boolean internetEnabled = true;
   static boolean menuAnimation = true;
   static boolean ballAnimation = true;
   boolean redrawPending;
   static RecordStore hiscoreStore = null;
   static RecordStore userIdStore = null;
   static RecordStore savedGameStore = null;
   static int pathStep = Integer.MAX_VALUE;
   byte cursorX;
   byte cursorY;
   byte moveFromX;
   byte moveFromY;
   // Cell bits: low nibble = ball kind, 0x30 = tile variant, 0x40 = locked, 0x80 = marked for removal
   byte[][] board = null;
   byte moveDx;
   byte moveDy;
   long startTime;
   long gameTimeMillis = 0L;
   int pendingAction = 0;
   long score = 0L;
   boolean playerTurn = false;
   byte selectedX;
   byte selectedY;
   byte comboCount = 0;
   int colorPhase = 0;
   int blockerRounds = 0;
   int slideX = 0;
   int slideY = 0;
   int idleCounter = 0;
   int unusedCounterA = 0;
   int unusedCounterB = 0;
   Vector nextBalls = null;
   int level;
   Random random = new Random();
   boolean messageOnly = false;
   boolean messageVisible = false;
   boolean messageBoxHidden = false;
   boolean messageWait = false;
   int messageLines = 1;
   int[] pathCells = null;
   int pathLength = 0;
   int[][] distanceMap = null;
   int backgroundColor;
   boolean boardDirty = false;
   static String screenTitle = null;
   StringBuffer messageBuffer = new StringBuffer();
   StringBuffer nameBuffer = new StringBuffer();
   StringBuffer[] messageLineBuffers = null;
   static String playerName = null;
   static String[] pendingImageNames = null;
   static int screenWidth;
   static int screenHeight;
   long keyHoldStart = 0L;
   boolean keyHeld = false;
   boolean repeatPhase = true;
   int keyCode = Integer.MAX_VALUE;
   int spawnCountdown = 3;
   int spawnCounter = 1;
   static byte cipherMode;
   static byte cipherKey;
   static int[] resourceSizes = null;
   static StringBuffer[] resourceNames = null;
   static byte[] resourceBytes = null;
   ByteArrayInputStream recordInput = null;
   ByteArrayOutputStream recordOutput = null;
   DataOutputStream recordDataOut = null;
   static DataInputStream dataStream = null;
   HttpConnection httpConnection = null;
   int httpResponseCode = 0;
   int requestBodyLength = 0;
   static DataOutputStream requestOut = null;
   static int requestPhase;
   static int connectionState = 0;
   static byte[] responseHeader = null;
   InputStream responseStream = null;
   int placeRank = -1;
   static byte screenState;
   byte returnScreen;
   int scrollCount = 0;
   int scrollStep = 1;
   int scrollMode = 0;
   int scrollVisibleCount = 0;
   int scrollIndex = 0;
   int listTopOffset = 0;
   int scrollDirection;
   boolean loadingImages;
   boolean needsImageLoad;
   boolean scrolling;
   static byte menuIndex = 0;
   static byte prevMenuIndex;
   static byte visibleRows;
   static byte firstVisibleRow;
   int animStep;
   int emptyCells;
   int blockerCount;
   int lockedCount;
   int clearedBlockerX = -1;
   int clearedBlockerY = -1;
   byte[] animatedCells = null;
   int animatedCellCount;
   int frameIndex;
   int spriteFrame;
   int frameTick;
   boolean showNeighbors;

   public LinesCanvas(LinesGame parent, Display midletDisplay) {
      this.setFullScreenMode(true);
 
      midlet = parent;
      this.display = midletDisplay;
      glyphOffsetX = new int[glyphWidths.length];
      glyphOffsetY = new int[glyphWidths.length];
      
      int x = 0;
      int y = 0;
      
      
      for (int k = 0; k < glyphWidths.length; k++) {
         glyphOffsetX[k] = x;
         glyphOffsetY[k] = y;
         x += glyphWidths[k];
         if (x > 88) {
            x = 0;
            y += 7;
         }
      }

      int i = 0;
      digitOffsets = new int[digitWidths.length];
      
      for (int b = 0; b < digitWidths.length; b++) {
         digitOffsets[b] = i;
         i += digitWidths[b];
      }

      
      try {
         hiscoreStore = RecordStore.openRecordStore("PO", false);
      } catch (Exception e) {
         
         try {
            hiscoreStore = RecordStore.openRecordStore("PO", true);

            writeByte(hiscoreStore, 0, (byte)56);

            addHiscore(true, "Master", 5000L);
            addHiscore(true, "Elena", 3000L);
            addHiscore(true, "Miriel", 2000L);
            addHiscore(true, "Boris", 1000L);
            addHiscore(true, "Vlad", 500L);
            addHiscore(true, "Julia", 400L);
            addHiscore(true, "Alex", 300L);
            addHiscore(true, "Jane", 200L);
            addHiscore(true, "Nick", 100L);
            addHiscore(true, "Peter", 50L);
         } catch (Exception e2) {
            e2.printStackTrace();
         }
      }

      try {
         userIdStore = RecordStore.openRecordStore("UID", false);
      } catch (Exception e) {
         try {
            userIdStore = RecordStore.openRecordStore("UID", true);
            writeString(userIdStore, 0, "1");
            writeString(userIdStore, 0, "");
            writeByte(userIdStore, 0, (byte)1);
         } catch (Exception e2) {
            e2.printStackTrace();
         }
      }

      
      try {
         savedGameStore = RecordStore.openRecordStore("SLINES", false);
      } catch (Exception e) {
         try {
            savedGameStore = RecordStore.openRecordStore("SLINES", true);

            writeByte(savedGameStore, 0, (byte)0);

            this.animatedCells = new byte[81];
            writeBlock(savedGameStore, 0, this.animatedCells);

            this.animatedCells = new byte[3];
            writeBlock(savedGameStore, 0, this.animatedCells);

            writeLong(savedGameStore, 0, 0L);
            writeLong(savedGameStore, 0, 0L);
            writeByte(savedGameStore, 0, (byte)0);

            
            writeBlock(savedGameStore, 0, this.animatedCells);
            this.animatedCells = null;
         } catch (Exception e2) {
            e2.printStackTrace();
         }
      }

      loadOptions();

      
      loadResourceIndex("/res/pzg.pak");
      System.gc();

      
      try {
         fontImage = Image.createImage("/res/abc.png");
         logoImage = Image.createImage("/res/logo.png");
         screenWidth = this.getWidth();
         screenHeight = this.getHeight();
      } catch (Exception e) {
      }

      pendingKey = Integer.MAX_VALUE;
      backgroundColor = 16777215;
      pendingImageNames = menuImageNames;
      needsImageLoad = true;
      repeatPhase = true;
      screenState = 21;
      startTime = System.currentTimeMillis();
   }

   public void wrapText(int i) {
      StringBuffer stringbuffer = new StringBuffer();
      StringBuffer stringbuffer1 = new StringBuffer();
      if (screenState == 6) {
         for (int j = 0; j < textLines.size(); j++) {
            stringbuffer.setLength(0);
            int k = 0;
            boolean flag = false;
            stringbuffer1.setLength(0);

            for (int k2 = 0; k2 < ((String)textLines.elementAt(j)).length(); k2++) {
               int l2 = glyphIndex(((String)textLines.elementAt(j)).charAt(k2));
               if (l2 == 100) {
                  k += 6;
               } else {
                  if (l2 == 101) {
                     flag = true;
                     continue;
                  }

                  if (!(((String)textLines.elementAt(j)).charAt(k2) >= '0') || !(((String)textLines.elementAt(j)).charAt(k2) <= '9')) {
                     k += glyphWidths[l2];
                  } else {
                     k += digitWidths[l2];
                  }
               }

               if (!flag) {
                  stringbuffer.append(((String)textLines.elementAt(j)).charAt(k2));
               } else {
                  stringbuffer1.append(((String)textLines.elementAt(j)).charAt(k2));
               }
            }

            for (int l = 0; l < i - k; l++) {
               stringbuffer.append('\u0442');
            }

            textLines.setElementAt(stringbuffer.toString() + stringbuffer1.toString(), j);
         }
      } else {
         String s = (String)textLines.elementAt(0);
         textLines.removeAllElements();
         int i1 = i;
         stringbuffer1.setLength(0);
         StringBuffer stringbuffer2 = new StringBuffer();
         int l1 = 0;
         int k1 = 0;

         for (int l = 0; l < s.length(); l++) {
            int j1 = glyphIndex(s.charAt(l));
            if (j1 == 100) {
               int i2 = 6;
               l1 = 0;
               if (k1 + i2 <= i1) {
                  stringbuffer2.append(s.charAt(l));
                  stringbuffer1.append(stringbuffer2);
                  stringbuffer2.setLength(0);
                  k1 += i2;
               } else {
                  stringbuffer1.append(stringbuffer2);
                  textLines.addElement(stringbuffer1.toString());
                  stringbuffer1.setLength(0);
                  stringbuffer2.setLength(0);
                  k1 = 0;
               }
            } else {
               int k2 = glyphWidths[j1];
               if (k1 + k2 <= i1) {
                  k1 += k2;
                  l1 += k2;
               } else if (stringbuffer1.length() > 0) {
                  textLines.addElement(stringbuffer1.toString());
                  stringbuffer1.setLength(0);
                  if (k1 != l1) {
                     k1 = l1;
                  }
               } else {
                  k1 = 0;
                  l1 = 0;
                  textLines.addElement(stringbuffer2.toString());
                  stringbuffer2.setLength(0);
               }

               stringbuffer2.append(s.charAt(l));
            }
         }

         if (stringbuffer2.length() > 0) {
            stringbuffer1.append(stringbuffer2);
            textLines.addElement(stringbuffer1.toString());
         }
      }
   }

   void startScroll(int rows, int phase, int speed, int mode) {
      this.scrollCount = rows;
      this.scrollMode = phase;
      this.scrollStep = speed;
      this.scrollDirection = mode;
      this.scrolling = true;
   }

   public void changeScreen(int screen, int returnTo, byte selection) {
      screenState = (byte)screen;
      returnScreen = (byte)returnTo;
      prevMenuIndex = menuIndex;
      menuIndex = selection;
      this.keyReleased(-1);
   }

   void updateVisibleRows() {
      if (textLines.size() * (images[6].getHeight() - 2) + images[4].getHeight() - 2 > screenHeight - images[2].getHeight() + 1) {
         visibleRows = (byte)((screenHeight - images[2].getHeight() + 1) / (images[6].getHeight() - 2) - 1);
      } else {
         visibleRows = (byte)textLines.size();
      }

      if (menuIndex >= visibleRows) {
         firstVisibleRow = (byte)(menuIndex - visibleRows + 1);
      } else {
         firstVisibleRow = 0;
      }
   }

   void computeListOffset() {
      int i = (screenHeight - images[2].getHeight() + 1) / (images[6].getHeight() - 2);
      this.listTopOffset = screenHeight - i * (images[6].getHeight() - 2) - images[2].getHeight() + 1;
   }

   public void resumeGame() {
      this.showMessage("Loading...", true, true, true, 1);
      this.repaint();
      this.serviceRepaints();
      this.lockedCount = 0;
      this.blockerCount = 0;
      this.blockerRounds = 0;
      this.emptyCells = 0;

      for (int i = 0; i < 9; i++) {
         for (int j = 0; j < 9; j++) {
            if ((this.board[i][j] & 0xF) == 0) {
               this.emptyCells++;
            } else if ((this.board[i][j] & 0xC0) == 64) {
               this.lockedCount++;
            } else if ((this.board[i][j] & 0xF) == 13) {
               this.blockerCount++;
            }
         }
      }

      this.spawnCountdown = 2;
      this.spawnCounter = 2;
      this.frameIndex = 0;
      this.spriteFrame = 0;
      this.frameTick = 0;
      this.moveDx = 0;
      this.moveDy = 0;
      this.pathStep = Integer.MAX_VALUE;
      this.slideX = 0;
      this.slideY = 0;
      this.pendingAction = 0;
      this.comboCount = 0;
      this.playerTurn = true;
      this.selectedX = -1;
      this.selectedY = -1;
      this.idleCounter = 0;
      this.colorPhase = 0;
      this.level = (int)(this.score / 150L + 1L);
      if (this.level > 3) {
         this.bonusBalls = this.level >> 1;
      } else {
         this.bonusBalls = 0;
      }

      this.specialInterval = 30;
      this.specialBallsLeft = 0;
      this.levelGoal = this.level * 150;

      for (int k = 0; k < 9; k++) {
         for (int l = 0; l < 9; l++) {
            if ((this.board[l][k] & 0xC0) != 64) {
               this.cursorX = (byte)k;
               this.cursorY = (byte)l;
               this.moveFromX = (byte)k;
               this.moveFromY = (byte)l;
               k = 9;
               l = 9;
            }
         }
      }

      if (pendingImageNames != null) {
         images = null;
         System.gc();
         this.needsImageLoad = true;
         this.repaint();
         this.serviceRepaints();
      }

      System.gc();
      this.messageOnly = false;
   }

   public void startNewGame() {
      this.showMessage("Loading...", true, true, true, 1);
      this.repaint();
      this.serviceRepaints();
      this.lockedCount = 0;
      this.blockerCount = 0;
      this.blockerRounds = 0;
      this.spawnCountdown = 2;
      this.spawnCounter = 1;
      this.newBoard();
      this.animatedCells = new byte[81];
      this.animatedCellCount = 0;
      this.frameIndex = 0;
      this.spriteFrame = 0;
      this.frameTick = 0;
      this.moveDx = 0;
      this.moveDy = 0;
      this.pathStep = Integer.MAX_VALUE;
      this.slideX = 0;
      this.slideY = 0;
      this.pendingAction = 0;
      this.comboCount = 0;
      this.playerTurn = true;
      this.selectedX = -1;
      this.selectedY = -1;
      this.idleCounter = 4;
      this.colorPhase = 0;
      this.level = 1;
      this.score = 0L;
      this.levelGoal = 150 * this.level;
      this.bonusBalls = 0;
      this.specialInterval = 45;
      this.specialBallsLeft = 2;
      this.spawnBalls(7);
      this.pathCells = null;
      this.placeNewBalls(7);
      this.pendingAction = this.slideX;
      this.slideX = 0;

      for (int i = 0; i < 9; i++) {
         for (int j = 0; j < 9; j++) {
            if ((this.board[j][i] & 0xC0) != 64) {
               this.cursorX = (byte)i;
               this.cursorY = (byte)j;
               this.moveFromX = (byte)i;
               this.moveFromY = (byte)j;
               i = 9;
               j = 9;
            }
         }
      }

      if (this.pendingAction == 3) {
         this.pathCells = new int[162];
         this.pathLength = 0;

         for (int k = 0; k < 9; k++) {
            for (int l = 0; l < 9; l++) {
               if ((this.board[l][k] & 0x80) == 128) {
                  this.pathCells[this.pathLength++] = k;
                  this.pathCells[this.pathLength++] = l;
               }
            }
         }
      }

      this.nextBalls = null;
      this.spawnBalls(3);
      if (pendingImageNames != null) {
         images = null;
         System.gc();
         this.needsImageLoad = true;
         this.repaint();
         this.serviceRepaints();
      }

      System.gc();
      this.gameTimeMillis = 0L;
      this.messageOnly = false;
   }

   public void addRequestParam(String key, String value) throws Exception {
      if (requestPhase == 1) {
         requestOut.write(key.getBytes());
         requestOut.writeByte(61);
         requestOut.writeInt(value.length());
         requestOut.write(value.getBytes());
      } else {
         this.requestBodyLength = this.requestBodyLength + key.length() + value.length() + 5;
      }
   }

   public void sendEvent(int i, String s) throws Exception {
      this.addRequestParam("ll", "YOUR_APP_ID");
      this.addRequestParam("part", midlet.getAppProperty("DEE-Part-KEY"));
      
      this.addRequestParam("u", "lines");
      this.addRequestParam("p", "YOUR_PASSWORD");
    
      this.addRequestParam("evt", s);
      this.addRequestParam("cid", "0");
      this.addRequestParam("lvl", "total");
      this.addRequestParam("v", midlet.getAppProperty("MIDlet-Version"));
      this.addRequestParam("mode", Integer.toString(i));
      if (requestPhase == 0) {
         this.httpConnection.setRequestProperty("Content-Length", Integer.toString(this.requestBodyLength));
         requestOut = new DataOutputStream(this.httpConnection.openOutputStream());
      }
   }

   public int submitScore(int i, String s, String s1, long l) {
      Random random1 = new Random();
      char[] ac = new char[5];

      int j;
      this.showMessage("Connecting...", true, true, true, 1);
      this.repaint();
      this.serviceRepaints();

      try {
         this.placeRank = -1;
         connectionState = 0;
         this.httpConnection = null;
         requestOut = null;
         this.requestBodyLength = 0;
         String s2 = midlet.getAppProperty("GServer-URL");
         if (s2 == null) {
            s2 = "http://scores.example/GServ/serv";
         }

         System.gc();
         this.openConnection(s2, "POST");
         System.gc();

         for (requestPhase = 0; requestPhase < 2; requestPhase++) {
            switch (i) {
               case 0:
                  String s3 = this.readString(userIdStore, 1);
                  if (!s3.equals("1")) {
                     this.addRequestParam("id", s3);
                  }

                  this.addRequestParam("ctrl", "0");
                  
                  this.addRequestParam("n", s1);
                  
                  this.addRequestParam("s0", Long.toString(l));
                  this.addRequestParam("s1", Long.toString(l));
                  this.addRequestParam("s2", Long.toString(this.gameTimeMillis));

                  for (int k = 0; k < 5; k++) {
                     int i1 = Math.abs(random1.nextInt() % 36);
                     if (i1 < 10) {
                        ac[k] = (char)(48 + i1);
                     } else {
                        ac[k] = (char)(65 + (i1 - 10));
                     }
                  }

                  String s4 = new String(ac, 0, 5);
                  this.addRequestParam("hash", s4);
                  String hwInfo = midlet.getAppProperty("HW-Info");
                  if (hwInfo != null) {
                     this.addRequestParam("hw", hwInfo);
                  }
                  break;
               case 1:
               default:
                  break;
               case 2:
                  this.addRequestParam("count", "10");
            }

            this.sendEvent(i, s);
         }

         System.gc();
         this.readResponse(i);
         System.gc();
         j = 1;
         return j;
      } catch (Exception exception) {
         j = 3;
      } finally {
         try {
            this.responseStream.close();
         } catch (Exception ignored) {
         }

         try {
            this.httpConnection.close();
         } catch (Exception ignored) {
         }

         this.responseStream = null;
         this.httpConnection = null;
         responseHeader = null;
         this.messageOnly = false;
      }

      return j;
   }

   int readResponse(int i) throws Exception {
      this.nextBalls = null;

      try {
         requestOut.close();
      } catch (Exception exception) {
      }

      requestOut = null;
      this.responseStream = this.httpConnection.openInputStream();
      connectionState = 1;
      this.httpResponseCode = this.httpConnection.getResponseCode();
      if (this.httpResponseCode != HttpConnection.HTTP_OK) {
         throw new Exception("HTTP " + this.httpResponseCode);
      }

      this.requestBodyLength = (int)this.httpConnection.getLength();
      responseHeader = new byte[3];
      this.responseStream.read(responseHeader, 0, 3);
      this.httpResponseCode = Integer.parseInt(new String(responseHeader));
      int j = 0;
      int k = 0;
      int i1 = 0;
      StringBuffer stringbuffer = new StringBuffer();
      StringBuffer stringbuffer1 = new StringBuffer();

      // Fields arrive as: name '=' 4-byte big-endian length, then the value bytes
      for (int j2 = 3; this.requestBodyLength <= 0 || j2 < this.requestBodyLength; j2++) {
         int l1 = this.responseStream.read();
         if (l1 == -1) {
            break;
         }

         char c = (char)l1;
         if (j == 0) {
            if (c == '=') {
               k = 0;
               i1 = 0;
               stringbuffer1.setLength(0);
               j = 1;
            } else {
               stringbuffer.append(c);
            }
         } else if (j == 1) {
            k = k << 8 | l1;
            if (++i1 >= 4) {
               j = 2;
               i1 = 0;
            }
         } else if (j == 2) {
            if (i1 < k) {
               stringbuffer1.append(c);
            }

            if (++i1 >= k) {
               if (i == 0) {
                  if (stringbuffer.toString().equals("place")) {
                     try {
                        this.placeRank = Integer.parseInt(stringbuffer1.toString());
                     } catch (Exception ignored) {
                     }
                  }

                  if (stringbuffer.toString().equals("id")) {
                     writeString(userIdStore, 1, stringbuffer1.toString());
                  }
               } else if (i == 2) {
                  if (this.nextBalls == null) {
                     this.nextBalls = new Vector();
                  }

                  this.nextBalls.addElement(new String(stringbuffer1));
                  stringbuffer1.setLength(0);

                  for (int i2 = 0; i2 < stringbuffer.length() && stringbuffer.charAt(i2) != '~'; i2++) {
                     stringbuffer1.append(stringbuffer.charAt(i2));
                  }

                  this.nextBalls.addElement(new String(stringbuffer1));
               }

               j = 0;
               stringbuffer.setLength(0);
               if (k == 0) {
                  stringbuffer.append(c);
               }
            }
         }
      }

      if (this.httpResponseCode != 200) {
         throw new Exception(stringbuffer.toString());
      } else {
         stringbuffer = null;
         stringbuffer1 = null;
         return this.requestBodyLength;
      }
   }

   public void openConnection(String url, String method) throws Exception {
      this.httpConnection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, false);
      this.httpConnection.setRequestMethod(method);
      this.httpConnection.setRequestProperty("Content-Language", "en-US");
      this.httpConnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
   }

   public void updateState() {
      if (this.needsImageLoad) {
         this.loadingImages = true;
         images = new Image[pendingImageNames.length];
         this.loadImages(pendingImageNames);
         if (pendingImageNames == menuImageNames) {
            if ((screenState == 8 || screenState == 17 || screenState == 4) && !menuAnimation) {
               this.buildListImage(menuIndex);
            }

            this.computeListOffset();
         } else {
            this.buildBoardImage();
            this.gameTimeMillis = System.currentTimeMillis() - this.gameTimeMillis;
         }

         pendingImageNames = null;
         System.gc();
         this.loadingImages = false;
         this.needsImageLoad = false;
      }

      if (this.keyHeld) {
         if (this.keyHoldStart == 0L) {
            this.keyHoldStart = System.currentTimeMillis();
         } else if (this.repeatPhase) {
            if (System.currentTimeMillis() - this.keyHoldStart > 500L) {
               pendingKey = this.keyCode;
               this.keyHoldStart = System.currentTimeMillis();
               this.repeatPhase = false;
            }
         } else if (System.currentTimeMillis() - this.keyHoldStart > 100L) {
            pendingKey = this.keyCode;
            this.keyHoldStart = System.currentTimeMillis();
         }
      }

      if (screenState != 11 || !this.updateGame()) {
         if (screenState == 20) {
            this.updateNameEntry(this.pendingAction);
         }

         switch (pendingKey) {
            case -6:
            case -5:
            case KEY_NUM5:
               switch (screenState) {
                  case 1:
                     switch (menuIndex) {
                        case 0:
                           menuAnimation = !menuAnimation;
                           this.redrawPending = true;
                           break;
                        case 1:
                           ballAnimation = !ballAnimation;
                           this.redrawPending = true;
                           break;
                        case 2:
                           internetEnabled = !internetEnabled;
                           this.redrawPending = true;
                           break;
                        default:
                           this.saveOptions();
                           this.changeScreen(returnScreen, -1, prevMenuIndex);
                           if (menuAnimation) {
                              this.startScroll(0, 0, images[3].getHeight() << 1, 1);
                           } else {
                              this.redrawPending = true;
                           }
                     }
                     break;
                  case 2:
                     switch (menuIndex) {
                        case 0:
                           midlet.exitGame();
                           break;
                        case 1:
                           this.changeScreen(4, -1, prevMenuIndex);
                           if (menuAnimation) {
                              this.startScroll(0, 0, images[3].getHeight() << 1, 1);
                           } else {
                              this.redrawPending = true;
                           }
                        default:
                           break;
                     }
                     break;
                  case 4:
                     switch (menuIndex) {
                        case 0:
                           this.changeScreen(11, -1, prevMenuIndex);
                           pendingImageNames = gameImageNames;
                           this.startNewGame();
                           break;
                        case 1:
                           if (!this.loadGame()) {
                              this.board = null;
                              boardImage = null;
                              titleBuffer = null;
                              auxImage = null;
                              System.gc();
                              pendingImageNames = null;
                              this.showMessage("No saved game", false, false, false, 1);
                           } else {
                              this.changeScreen(11, -1, prevMenuIndex);
                              pendingImageNames = gameImageNames;
                              this.resumeGame();
                              this.showMessage("Game loaded", false, false, false, 1);
                           }
                           break;
                        case 2:
                           if (internetEnabled) {
                              this.nextBalls = null;
                              int l = this.submitScore(2, "lines", null, -1L);
                              if (l == 3 || this.nextBalls == null) {
                                 this.showMessage("No data", false, false, false, 1);
                                 break;
                              }

                              if (l == 2) {
                                 this.showMessage("Connect broken", false, false, false, 1);
                                 break;
                              }

                              this.changeScreen(6, 4, (byte)0);
                              this.redrawPending = true;
                              break;
                           }

                           this.changeScreen(6, 4, (byte)0);
                           this.redrawPending = true;
                           break;
                        case 3:
                           this.changeScreen(1, 4, (byte)0);
                           if (menuAnimation) {
                              this.startScroll(0, 0, images[3].getHeight() << 1, 1);
                           } else {
                              this.redrawPending = true;
                           }
                           break;
                        case 4:
                           this.changeScreen(25, 4, (byte)0);
                           this.redrawPending = true;
                           break;
                        case 5:
                           this.changeScreen(23, -1, (byte)0);
                           this.redrawPending = true;
                           break;
                        case 6:
                           this.changeScreen(2, -1, (byte)0);
                           if (menuAnimation) {
                              this.startScroll(0, 0, images[3].getHeight() << 1, 1);
                           } else {
                              this.redrawPending = true;
                           }
                        default:
                           break;
                     }
                     break;
                  case 6:
                     this.changeScreen(4, -1, prevMenuIndex);
                     this.redrawPending = true;
                     textLines.removeAllElements();
                     this.addTextLine("More hiscores are available at www.games.example");
                     this.wrapText(screenWidth - 24);
                     this.showMessage("More hiscores are available at www.games.example", false, false, false, textLines.size());
                     break;
                  case 8:
                     switch (menuIndex) {
                        case 0:
                           images = null;
                           System.gc();
                           pendingImageNames = gameImageNames;
                           this.needsImageLoad = true;
                           this.changeScreen(11, -1, prevMenuIndex);
                           break;
                        case 1:
                           this.startNewGame();
                           pendingImageNames = gameImageNames;
                           this.needsImageLoad = true;
                           this.changeScreen(11, -1, prevMenuIndex);
                           break;
                        case 2:
                           if (!this.loadGame()) {
                              this.board = null;
                              boardImage = null;
                              titleBuffer = null;
                              auxImage = null;
                              System.gc();
                              pendingImageNames = null;
                              this.showMessage("No saved game", false, false, false, 1);
                           } else {
                              this.changeScreen(11, -1, prevMenuIndex);
                              pendingImageNames = gameImageNames;
                              this.resumeGame();
                              this.showMessage("Game loaded", false, false, false, 1);
                           }
                           break;
                        case 3:
                           this.showMessage("Saving...", true, true, true, 1);
                           this.repaint();
                           this.serviceRepaints();
                           if (this.saveGame()) {
                              this.showMessage("Game saved", false, false, false, 1);
                              pendingKey = Integer.MAX_VALUE;
                           } else {
                              this.showMessage("Game didn't save", false, false, false, 1);
                           }
                           break;
                        case 4:
                           this.changeScreen(1, 8, (byte)0);
                           if (menuAnimation) {
                              this.startScroll(0, 0, images[3].getHeight() << 1, 1);
                           } else {
                              this.redrawPending = true;
                           }
                           break;
                        case 5:
                           this.changeScreen(25, 8, prevMenuIndex);
                           this.redrawPending = true;
                           break;
                        case 6:
                           pendingKey = Integer.MAX_VALUE;
                           this.changeScreen(4, -1, (byte)0);
                           if (menuAnimation) {
                              this.startScroll(0, 0, images[3].getHeight() << 1, 1);
                           } else {
                              this.redrawPending = true;
                           }

                           this.board = null;
                           boardImage = null;
                           titleBuffer = null;
                           auxImage = null;
                           System.gc();
                        default:
                           break;
                     }
                     break;
                  case 11:
                     if (this.playerTurn) {
                        if ((this.board[this.cursorY][this.cursorX] & 15) != 0
                           && (this.board[this.cursorY][this.cursorX] & 15) != 13) {
                           this.moveFromX = this.selectedX;
                           this.moveFromY = this.selectedY;
                           this.selectedX = this.cursorX;
                           this.selectedY = this.cursorY;
                           this.pendingAction = 10;
                           this.playerTurn = false;
                        }
                     } else if (this.selectCell()) {
                        this.moveFromX = this.selectedX;
                        this.moveFromY = this.selectedY;
                        this.selectedX = -1;
                        this.selectedY = -1;
                        this.pathStep = (this.pathLength >> 1) - 1;
                        this.playerTurn = true;
                        if (ballAnimation) {
                           this.pendingAction = 2;
                           this.showNeighbors = true;
                        } else {
                           this.pendingAction = 4;
                        }
                     }
                     break;
                  case 14:
                     this.board = null;
                     images = null;
                     this.nextBalls = null;
                     titleBuffer = null;
                     listBuffer = null;
                     auxImage = null;
                     boardImage = null;
                     System.gc();
                     if (this.score == 0L) {
                        this.changeScreen(4, -1, (byte)0);
                     } else {
                        this.changeScreen(17, -1, (byte)0);
                        this.pathStep = 11;
                     }

                     this.redrawPending = true;
                     pendingImageNames = menuImageNames;
                     this.needsImageLoad = true;
                     this.messageVisible = false;
                     break;
                  case 17:
                     switch (menuIndex) {
                        case 0:
                           this.changeScreen(20, -1, (byte)0);
                           this.redrawPending = true;
                           break;
                        case 1:
                           this.score = 0L;
                           this.changeScreen(4, -1, (byte)0);
                           if (menuAnimation) {
                              this.startScroll(0, 0, images[3].getHeight() << 1, 1);
                           } else {
                              this.redrawPending = true;
                           }
                        default:
                           break;
                     }
                     break;
                  case 20:
                     if (menuIndex < 45) {
                        if (this.pathLength < 7) {
                           this.nameBuffer.append(this.indexToChar(menuIndex));
                           this.pathLength++;
                           this.pendingAction = 2;
                        }
                     } else if (menuIndex == 45) {
                        if (this.pathLength != 0) {
                           this.pathLength--;
                           this.pendingAction = 2;
                        }

                        this.nameBuffer.setLength(this.pathLength);
                     } else if (menuIndex == 46) {
                        if (this.pathLength == 0) {
                           this.showMessage("Blank name", false, false, false, 1);
                        } else {
                           playerName = this.nameBuffer.toString();

                           try {
                              writeString(userIdStore, 2, playerName);
                           } catch (Exception e) {
                              System.out.println("id error");
                           }

                           this.showMessage("Saving score...", true, true, true, 1);
                           this.repaint();
                           this.serviceRepaints();
                           int i = 1;
                           if (internetEnabled) {
                              i = this.submitScore(0, "lines", playerName, this.score);
                              if (i == 2) {
                                 this.showMessage("Connect broken", false, false, false, 1);
                                 this.changeScreen(17, -1, (byte)0);
                                 this.redrawPending = true;
                                 break;
                              }
                           }

                           if (this.addHiscore(false, playerName, this.score)) {
                              if (internetEnabled) {
                                 if (i == 3) {
                                    this.showMessage("Score saved", false, false, false, 1);
                                 } else {
                                    this.messageLineBuffers = new StringBuffer[4];
                                    this.messageLineBuffers[0] = new StringBuffer("Score saved and");
                                    this.messageLineBuffers[1] = new StringBuffer("uploaded.");
                                    this.messageLineBuffers[2] = new StringBuffer("");
                                    this.messageLineBuffers[3] = new StringBuffer("Your place : " + ++this.placeRank);
                                    this.messageBoxHidden = false;
                                    this.messageWait = false;
                                    this.messageLines = 4;
                                    this.messageOnly = false;
                                    this.messageVisible = true;
                                    this.startTime = System.currentTimeMillis();
                                 }
                              } else {
                                 this.showMessage("Score saved", false, false, false, 1);
                              }
                           } else if (internetEnabled) {
                              if (i == 3) {
                                 this.showMessage("Score didn't save", false, false, false, 1);
                              } else {
                                 this.messageLineBuffers = new StringBuffer[3];
                                 this.messageLineBuffers[0] = new StringBuffer("Score uploaded.");
                                 this.messageLineBuffers[1] = new StringBuffer("");
                                 this.messageLineBuffers[2] = new StringBuffer("Your place : " + ++this.placeRank);
                                 this.messageBoxHidden = false;
                                 this.messageWait = false;
                                 this.messageLines = 3;
                                 this.messageOnly = false;
                                 this.messageVisible = true;
                                 this.startTime = System.currentTimeMillis();
                              }
                           } else {
                              this.showMessage("Score didn't save", false, false, false, 1);
                           }

                           this.changeScreen(4, -1, (byte)0);
                           this.redrawPending = true;
                           this.score = 0L;
                           this.messageOnly = false;
                           titleBuffer = null;
                           boardImage = null;
                           System.gc();
                        }
                     }
                     break;
                  case 23:
                     this.changeScreen(4, -1, prevMenuIndex);
                     this.redrawPending = true;
                     break;
                  case 25:
                     this.changeScreen(returnScreen, -1, prevMenuIndex);
                     this.redrawPending = true;
               }
               break;
            case -4:
            case KEY_NUM6:
               if (screenState == 11 && this.canMoveDirection(2)) {
                  this.moveDx = 5;
                  this.moveFromX = (byte)(this.cursorX + 1);
                  this.moveFromY = this.cursorY;
                  this.pendingAction = 1;
               }

               if (screenState == 20 && menuIndex != 46) {
                  this.moveFromX = menuIndex;
                  menuIndex++;
                  this.pendingAction = 1;
               }
               break;
            case -3:
            case KEY_NUM4:
               if (screenState == 11 && this.canMoveDirection(1)) {
                  this.moveDx = -5;
                  this.moveFromX = (byte)(this.cursorX - 1);
                  this.moveFromY = this.cursorY;
                  this.pendingAction = 1;
               }

               if (screenState == 20 && menuIndex != 0) {
                  this.moveFromX = menuIndex;
                  menuIndex--;
                  this.pendingAction = 1;
               }
               break;
            case -1:
            case KEY_NUM2:
               switch (screenState) {
                  case 6:
                  case 23:
                  case 25:
                     if (visibleRows != textLines.size() && firstVisibleRow > 0) {
                        firstVisibleRow--;
                     }
                     break;
                  case 11:
                     if (this.canMoveDirection(3)) {
                        this.moveDy = -5;
                        this.moveFromY = (byte)(this.cursorY - 1);
                        this.moveFromX = this.cursorX;
                        this.pendingAction = 1;
                     }
                     break;
                  case 20:
                     if (menuIndex > this.scrollCount - 1) {
                        this.moveFromX = menuIndex;
                        menuIndex -= this.scrollCount;
                        this.pendingAction = 1;
                     }
                     break;
                  default:
                     if (menuIndex != 0) {
                        this.moveFromX = menuIndex;
                        menuIndex--;
                        this.scrollToSelection();
                        if (menuIndex < firstVisibleRow + 1 && menuIndex != 0) {
                           firstVisibleRow--;
                        }
                     } else {
                        this.moveFromX = menuIndex;
                        menuIndex = (byte)(textLines.size() - 1);
                        this.scrollToSelection();
                        firstVisibleRow = (byte)(menuIndex - visibleRows + 1);
                     }
               }
               break;
            case KEY_STAR:
               if (screenState == 11) {
                  this.gameTimeMillis = System.currentTimeMillis() - this.gameTimeMillis;
                  pendingImageNames = menuImageNames;
                  this.needsImageLoad = true;
                  this.changeScreen(8, -1, (byte)0);
                  this.redrawPending = true;
               }
               break;
            case KEY_NUM1:
               if (screenState == 11 && this.canMoveDirection(5)) {
                  this.moveDx = -5;
                  this.moveDy = -5;
                  this.pendingAction = 1;
               }
               break;
            case KEY_NUM3:
               if (screenState == 11 && this.canMoveDirection(8)) {
                  this.moveDx = 5;
                  this.moveDy = -5;
                  this.pendingAction = 1;
               }
               break;
            case KEY_NUM7:
               if (screenState == 11 && this.canMoveDirection(6)) {
                  this.moveDx = -5;
                  this.moveDy = 5;
                  this.pendingAction = 1;
               }
               break;
            case KEY_NUM9:
               if (screenState == 11 && this.canMoveDirection(7)) {
                  this.moveDx = 5;
                  this.moveDy = 5;
                  this.pendingAction = 1;
               }
               break;
            case -2:
            case KEY_NUM8:
               switch (screenState) {
                  case 6:
                  case 23:
                  case 25:
                     if (visibleRows - 1 != (byte)textLines.size() && firstVisibleRow < textLines.size() - visibleRows) {
                        firstVisibleRow++;
                     }
                     break;
                  case 11:
                     if (this.canMoveDirection(4)) {
                        this.moveDy = 5;
                        this.moveFromY = (byte)(this.cursorY + 1);
                        this.moveFromX = this.cursorX;
                        this.pendingAction = 1;
                     }
                     break;
                  case 20:
                     if (menuIndex < 46 - this.scrollCount + 1) {
                        this.moveFromX = menuIndex;
                        menuIndex += this.scrollCount;
                        this.pendingAction = 1;
                     }
                     break;
                  default:
                     if (menuIndex != (byte)(textLines.size() - 1)) {
                        this.moveFromX = menuIndex;
                        menuIndex++;
                        this.scrollToSelection();
                        if (menuIndex - firstVisibleRow >= visibleRows) {
                           firstVisibleRow++;
                        }
                     } else {
                        this.moveFromX = menuIndex;
                        menuIndex = 0;
                        this.scrollToSelection();
                        firstVisibleRow = 0;
                     }
               }
         }

         if (pendingKey == KEY_NUM5) {
            this.keyReleased(-1);
         }

         pendingKey = Integer.MAX_VALUE;
         if (this.redrawPending) {
            switch (screenState) {
               case 1:
                  this.startList("Options");
                  if (menuAnimation) {
                     this.addTextLine("An. menu on");
                  } else {
                     this.addTextLine("An. menu off");
                  }

                  if (ballAnimation) {
                     this.addTextLine("An. ball on");
                  } else {
                     this.addTextLine("An. ball off");
                  }

                  if (internetEnabled) {
                     this.addTextLine("Inet on");
                  } else {
                     this.addTextLine("Inet off");
                  }

                  this.addTextLine("Back");
                  if (menuAnimation) {
                     this.startScroll(0, 0, 0, 0);
                  } else {
                     this.buildListImage(menuIndex);
                  }
                  break;
               case 2:
                  this.startList("Confirm Exit");
                  this.addTextLine("Quit");
                  this.addTextLine("Return");
                  if (menuAnimation) {
                     this.startScroll(0, 0, 0, 0);
                  } else {
                     this.buildListImage(menuIndex);
                  }
                  break;
               case 4:
                  this.startList("Lines Game");
                  this.addTextLine("New game");
                  this.addTextLine("Load game");
                  this.addTextLine("Hiscores");
                  this.addTextLine("Options");
                  this.addTextLine("Help");
                  this.addTextLine("About");
                  this.addTextLine("Quit");
                  if (menuAnimation) {
                     this.startScroll(0, 0, 0, 0);
                  } else if (!this.needsImageLoad) {
                     this.buildListImage(menuIndex);
                  }

                  if (readByte(userIdStore, 3) == 1) {
                     menuAnimation = false;
                     saveOptions();
                     writeByte(userIdStore, 3, (byte)0);
                  }
                  break;
               case 6:
                  this.showMessage("Loading...", true, true, true, 1);
                  this.repaint();
                  this.serviceRepaints();
                  this.startList("Hiscores");
                  if (internetEnabled) {
                     if (textLines == null) {
                        textLines = new Vector();
                     }

                     for (int i = 0; i < this.nextBalls.size(); i += 2) {
                        this.addTextLine(this.nextBalls.elementAt(i + 1) + "\u0442" + this.nextBalls.elementAt(i));
                     }

                     this.nextBalls = null;
                  } else {
                     for (int j = 2; j < 22; j += 2) {
                        this.loadHiscore(j);
                        this.addTextLine(playerName + "\u0442" + String.valueOf(pathStep));
                     }

                     this.pathStep = Integer.MAX_VALUE;
                  }

                  this.wrapText(screenWidth - 20 + 1);
                  firstVisibleRow = 0;
                  visibleRows = (byte)((screenHeight - 20 - 2 * images[7].getHeight()) / 9);
                  this.messageOnly = false;
                  break;
               case 8:
                  this.startList("Pause Game");
                  this.addTextLine("Resume");
                  this.addTextLine("Restart");
                  this.addTextLine("Load Game");
                  this.addTextLine("Save Game");
                  this.addTextLine("Options");
                  this.addTextLine("Help");
                  this.addTextLine("Exit");
                  if (menuAnimation) {
                     this.startScroll(0, 0, 0, 0);
                  } else if (!this.needsImageLoad) {
                     this.buildListImage(menuIndex);
                  }
                  break;
               case 17:
                  this.startList("Save score?");
                  this.addTextLine("Save score");
                  this.addTextLine("Don't save");
                  if (menuAnimation) {
                     this.startScroll(0, 0, 0, 0);
                  } else if (!this.needsImageLoad) {
                     this.buildListImage(menuIndex);
                  }
                  break;
               case 20:
                  playerName = this.readString(userIdStore, 2);
                  this.nameBuffer = new StringBuffer(playerName);
                  this.pathLength = this.nameBuffer.length();
                  if (this.pathLength != 0) {
                     menuIndex = 46;
                  }

                  this.buildNameEntry();
                  break;
               case 23:
                  this.startList("Puzzle Games");
                  this.addTextLine("Lines v" + midlet.getAppProperty("MIDlet-Version") + " Copyright @ 2005 Example Games. For support: email support@games.example Check out more of our games at www.games.example");
                  this.wrapText(screenWidth - 26);
                  firstVisibleRow = 0;
                  visibleRows = (byte)((screenHeight - 20 - 2 * images[7].getHeight()) / 9);
                  break;
               case 25:
                  this.startList("Lines Game");
                  this.addTextLine("The purpose of Lines is to collect 5 or more balls of the same color into one single vertical, horizontal or diagonal row. Each time a row pf balls is collected, the balls will disappear from the board. You can use different items to help you in your game. These items include multi-color balls, bombs etc. Certain items like walls cannot be moved. Good luck!");
                  this.wrapText(screenWidth - 26);
                  firstVisibleRow = 0;
                  visibleRows = (byte)((screenHeight - 20 - 2 * images[7].getHeight()) / 9);
            }

            this.redrawPending = false;
         }
      }
   }

   void showSplash() {
      if (System.currentTimeMillis() - this.startTime > 3000L) {
         try {
            logoImage = Image.createImage("/res/dlogo.png");
            this.backgroundColor = 2434341;
            screenState = 22;
         } catch (Exception e) {
         }

         this.repaint();
         this.serviceRepaints();
      }
   }

   @Override
   public void run() {
      Thread thread = Thread.currentThread();

      try {
         while (thread == this.gameThread) {
            long l = System.currentTimeMillis();
            long l1 = System.currentTimeMillis();
            this.updateState();
            long l2 = System.currentTimeMillis() - l1;
            if (l2 < 50L) {
               synchronized (this) {
                  this.wait(50L - l2);
               }
            }

            if (screenState == 21) {
               this.showSplash();
            }

            this.repaint();
            this.serviceRepaints();
            long l3 = System.currentTimeMillis() - l;
            if (l3 < 60L) {
               synchronized (this) {
                  this.wait(60L - l3);
               }
            }
         }
      } catch (Exception e) {
      }
   }

   public void drawScrollFrame(Graphics g, int i) {
      int j = images[2].getWidth();
      int k = images[2].getHeight();
      int l = screenWidth - j >> 1;
      int i1 = images[3].getHeight();
      int j1 = images[5].getHeight();
      int k1 = images[6].getHeight();
      int l1 = images[6].getWidth();
      int i2 = j - l1 >> 1;
      switch (i) {
         case 0:
            switch (this.scrollMode) {
               case 0:
                  this.scrollCount += 2;
                  g.drawImage(images[2], l, this.listTopOffset, Graphics.TOP | Graphics.LEFT);
                  g.drawImage(images[5], l + i2 + 1, k - j1 - 1 + this.listTopOffset, Graphics.TOP | Graphics.LEFT);
                  g.drawImage(images[5], l + j - i2 - 8, k - j1 - 1 + this.listTopOffset, Graphics.TOP | Graphics.LEFT);

                  int l2;
                  for (l2 = 0; l2 < this.scrollCount; l2++) {
                     g.drawImage(images[3], l + i2 + 1, k + l2 * i1 - 1 + this.listTopOffset, Graphics.TOP | Graphics.LEFT);
                     g.drawImage(images[3], l + j - i2 - 8, k + l2 * i1 - 1 + this.listTopOffset, Graphics.TOP | Graphics.LEFT);
                  }

                  g.drawImage(images[4], l + i2 - 1, k + (l2 - 1) * i1 + this.listTopOffset, Graphics.TOP | Graphics.LEFT);
                  if (k + textLines.size() * (k1 - 2) < k + this.scrollCount * i1) {
                     this.scrollMode = 1;
                     this.scrollVisibleCount = this.scrollCount;
                     this.scrollCount = 0;
                     this.scrollIndex = 0;
                  }
                  break;
               case 1:
                  int i3;
                  for (i3 = 0; i3 < this.scrollVisibleCount; i3++) {
                     g.drawImage(images[3], l + i2 + 1, k + i3 * i1 - 1 + this.listTopOffset, Graphics.TOP | Graphics.LEFT);
                     g.drawImage(images[3], l + j - i2 - 8, k + i3 * i1 - 1 + this.listTopOffset, Graphics.TOP | Graphics.LEFT);
                  }

                  g.drawImage(images[4], l + i2 - 1, k + textLines.size() * (k1 - 2) - 3 + this.listTopOffset, Graphics.TOP | Graphics.LEFT);
                  g.drawImage(images[5], l + i2 + 1, k - j1 - 1 + this.listTopOffset, Graphics.TOP | Graphics.LEFT);
                  g.drawImage(images[5], l + j - i2 - 8, k - j1 - 1 + this.listTopOffset, Graphics.TOP | Graphics.LEFT);

                  for (i3 = this.scrollIndex - 1; i3 >= 0; i3--) {
                     g.drawImage(images[6], l + i2, k + (textLines.size() - i3 - 1) * (k1 - 2) - 1 + this.listTopOffset, Graphics.TOP | Graphics.LEFT);
                     this.drawText(g, l + i2 + this.centerTextX((String)textLines.elementAt(textLines.size() - i3 - 1), l1), k + (textLines.size() - i3 - 1) * (k1 - 2) + 5 + this.listTopOffset, (String)textLines.elementAt(textLines.size() - i3 - 1), backgroundColor, 1, 1);
                     g.setClip(0, 0, screenWidth, screenHeight);
                  }

                  g.drawImage(images[6], l + i2, k + this.scrollCount - k1 + this.listTopOffset, Graphics.TOP | Graphics.LEFT);
                  this.drawText(g, l + i2 + this.centerTextX((String)textLines.elementAt(textLines.size() - this.scrollIndex - 1), l1), k + this.scrollCount - k1 + 6 + this.listTopOffset, (String)textLines.elementAt(textLines.size() - this.scrollIndex - 1), backgroundColor, 1, 1);
                  g.setClip(0, 0, screenWidth, screenHeight);
                  g.drawImage(images[2], l, this.listTopOffset, Graphics.TOP | Graphics.LEFT);
                  this.scrollStep = (this.scrollCount / 4 + 5);
                  this.scrollCount += this.scrollStep;
                  if (this.scrollCount + k > textLines.size() * (k1 - 2) - (this.scrollIndex - 1) * k1 + (k1 >> 1)) {
                     this.scrollIndex++;
                     this.scrollCount = 0;
                     if (this.scrollIndex == textLines.size()) {
                        this.scrolling = false;
                        this.buildListImage(menuIndex);
                     }
                  }
               default:
                  break;
            }
            break;
         case 1:
            if (-this.scrollCount + this.scrollStep >= (textLines.size() - firstVisibleRow) * (k1 - 2) + images[4].getHeight() - 2 - 3) {
               g.drawImage(images[4], l + 21, k - 9 + this.listTopOffset, Graphics.TOP | Graphics.LEFT);
               g.drawImage(images[2], l, this.listTopOffset, Graphics.TOP | Graphics.LEFT);
               this.scrolling = false;
               this.redrawPending = true;
            } else {
               this.scrollCount -= this.scrollStep;
               this.drawListItems(this.scrollCount - firstVisibleRow * (k1 - 2));
               this.drawListFrame(g);
            }
            break;
         case 2:
            if (-this.scrollCount + this.scrollStep >= images[6].getHeight() - 2) {
               this.scrolling = false;
               this.drawListItems(-firstVisibleRow * (k1 - 2));
            } else {
               this.scrollCount -= this.scrollStep;
               this.drawListItems(this.scrollCount - (firstVisibleRow - 1) * (k1 - 2));
            }

            this.drawListFrame(g);
            break;
         case 3:
            if (this.scrollCount + this.scrollStep > images[6].getHeight() - 2) {
               this.scrolling = false;
               this.drawListItems(-firstVisibleRow * (k1 - 2));
            } else {
               this.scrollCount += this.scrollStep;
               this.drawListItems(this.scrollCount - (firstVisibleRow + 1) * (k1 - 2));
            }

            this.drawListFrame(g);
      }
   }

   public void drawSlidingPanel(Graphics g) {
      int i = images[2].getWidth();
      int j = images[2].getHeight();
      int k = screenWidth - i >> 1;
      int l = (screenHeight >> 1) - (j >> 1);
      int i1 = i - images[4].getWidth() >> 1;
      switch (this.scrollMode) {
         case 0:
            g.drawImage(images[4], k + i1, this.scrollCount - 9, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[2], k, this.scrollCount - j, Graphics.TOP | Graphics.LEFT);
            this.scrollCount += this.scrollStep;
            if (this.repeatPhase) {
               this.scrollStep = this.scrollCount / 5 + 1;
            }

            if (this.scrollCount - j > l - j / 3 - 2 && this.repeatPhase) {
               this.scrollStep = 1;
               this.repeatPhase = false;
               return;
            }

            if (this.scrollCount - j > l - j / 3) {
               this.scrollMode = 1;
               this.scrollStep = 4;
               this.repeatPhase = true;
            }
            break;
         case 1:
            g.drawImage(images[4], k + i1, this.scrollCount - 9, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[2], k, this.scrollCount - j, Graphics.TOP | Graphics.LEFT);
            this.scrollCount -= this.scrollStep;
            if (this.scrollStep == 0 && this.repeatPhase) {
               this.repeatPhase = false;
            } else if (this.repeatPhase) {
               this.scrollStep--;
            } else {
               this.scrollMode = 2;
               this.scrollCount -= j;
               this.scrollStep = 0;
            }
            break;
         case 2:
            g.drawImage(images[4], k + i1, this.scrollCount + j - 5, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[2], k, this.scrollCount + 4, Graphics.TOP | Graphics.LEFT);
            this.scrollStep++;
            if (this.scrollStep > 20) {
               this.scrollStep = 2;
               this.scrollMode = 3;
            }
            break;
         case 3:
            g.drawImage(images[4], k + i1, this.scrollCount + j - 5, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[2], k, this.scrollCount + 4, Graphics.TOP | Graphics.LEFT);
            this.scrollCount -= this.scrollStep;
            if (this.scrollCount + 4 < this.listTopOffset) {
               this.scrollMode = 4;
            }
            break;
         case 4:
            g.drawImage(images[4], k + i1, j - 9 + this.listTopOffset, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[2], k, this.listTopOffset, Graphics.TOP | Graphics.LEFT);
            this.changeScreen(4, -1, (byte)0);
            this.redrawPending = true;
      }
   }

   // Bevelled frame with a filled interior; optionally clears the whole screen first.
   public void drawPanel(Graphics g, int panelX, int panelY, int panelW, int panelH, boolean fill) {
      if (fill) {
         g.setColor(2434341);
         g.fillRect(0, 0, screenWidth, screenHeight);
      }

      g.setColor(16316664);
      g.drawLine(panelX, panelY, panelX + panelW, panelY);
      g.setColor(4210752);
      g.drawLine(panelX, panelY + 1, panelX + panelW, panelY + 1);
      g.setColor(5898760);
      g.drawLine(panelX, panelY + 2, panelX + panelW, panelY + 2);
      g.setColor(11053224);
      g.drawLine(panelX, panelY + 1, panelX, panelY + panelH - 1);
      g.drawLine(panelX + panelW, panelY + 1, panelX + panelW, panelY + panelH - 1);
      g.setColor(16316664);
      g.drawLine(panelX + 1, panelY + 1, panelX + 1, panelY + panelH - 1);
      g.drawLine(panelX + panelW - 1, panelY + 1, panelX + panelW - 1, panelY + panelH - 1);
      g.setColor(2101264);
      g.drawLine(panelX + 2, panelY + 2, panelX + 2, panelY + panelH - 2);
      g.drawLine(panelX + panelW - 2, panelY + 2, panelX + panelW - 2, panelY + panelH - 2);
      g.setColor(4210752);
      g.drawLine(panelX + 2, panelY + panelH - 2, panelX + panelW - 2, panelY + panelH - 2);
      g.setColor(11053224);
      g.drawLine(panelX + 1, panelY + panelH - 1, panelX + panelW, panelY + panelH - 1);
      g.setColor(5899280);
      g.fillRect(panelX + 3, panelY + 3, panelW - 5, panelH - 5);
   }

   public void drawTextList(Graphics g) {
      this.drawPanel(g, 5, 5, screenWidth - 10, screenHeight - 10, true);

      for (int i = firstVisibleRow; i < textLines.size() && i < firstVisibleRow + visibleRows; i++) {
         this.drawText(g, 10, 10 + images[7].getHeight() + (i - firstVisibleRow) * 9, (String)textLines.elementAt(i), backgroundColor, 1, 1);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      if (firstVisibleRow > 0) {
         g.drawImage(images[7], screenWidth - images[7].getWidth() >> 1, 9, Graphics.TOP | Graphics.LEFT);
      }

      if (firstVisibleRow + visibleRows < textLines.size()) {
         g.drawImage(images[8], screenWidth - images[8].getWidth() >> 1, screenHeight - 5 - 4 - images[8].getHeight(), Graphics.TOP | Graphics.LEFT);
      }
   }

   public void render(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(backgroundColor);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (this.needsImageLoad && screenState != 21) {
         this.drawText(g, this.centerTextX("Loading...", screenWidth), screenHeight / 2 - 3, "Loading...", backgroundColor, 1, 1);
         if (screenState != 22) {
            return;
         }

         g.setClip(0, 0, screenWidth, screenHeight);
      }

      if (this.messageOnly) {
         this.drawMessage(g);
      } else {
         boolean flag = true;
         switch (screenState) {
            case 6:
            case 23:
            case 25:
               this.drawTextList(g);
               break;
            case 14:
               this.updateBoardAnimation(this.pendingAction);
               flag = false;
            case 11:
               this.drawGameHud(g, flag);
               break;
            case 20:
               this.drawNameEntry(g);
               break;
            case 21:
               g.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
               break;
            case 22:
               g.drawImage(logoImage, 1, screenHeight - logoImage.getHeight(), Graphics.TOP | Graphics.LEFT);
               if (!this.loadingImages) {
                  this.drawSlidingPanel(g);
               }
               break;
            default:
               if (this.scrolling && !this.messageVisible) {
                  this.drawScrollFrame(g, this.scrollDirection);
               } else if (!this.messageVisible || !menuAnimation) {
                  this.drawListFrame(g);
               }
         }

         if (this.messageVisible) {
            this.drawMessage(g);
            if (screenState != 14 && System.currentTimeMillis() - this.startTime > 2400L) {
               this.messageVisible = false;
               this.startTime = 0L;
            }
         }
      }
   }

   public void paint(Graphics g) {
      this.render(g);
   }

   public synchronized void startThread() {
      if (this.gameThread == null) {
         this.gameThread = new Thread(this);
         this.gameThread.start();
      }
   }

   public synchronized void stopThread() {
      if (this.gameThread != null) {
         this.gameThread = null;
      }
   }

   @Override
   public void keyReleased(int i) {
      this.keyHoldStart = 0L;
      this.keyCode = Integer.MAX_VALUE;
      this.keyHeld = false;
      this.repeatPhase = true;
   }

   @Override
   public void keyPressed(int i) {
      if (screenState != 21
         && screenState != 22
         && !this.scrolling
         && (screenState == 11 || !this.messageVisible || screenState == 14)) {
         this.keyCode = i;
         pendingKey = i;
         this.keyHeld = true;
         switch (this.getGameAction(i)) {
            case UP:
               pendingKey = KEY_NUM2;
               break;
            case LEFT:
               pendingKey = KEY_NUM4;
               break;
            case RIGHT:
               pendingKey = KEY_NUM6;
               break;
            case DOWN:
               pendingKey = KEY_NUM8;
               break;
            case FIRE:
               pendingKey = KEY_NUM5;
         }

         this.keyCode = pendingKey;
      }
   }

   @Override
   protected void sizeChanged(int width, int height) {
      screenWidth = width;
      screenHeight = height;
   }

   public String formatTime(long l) {
      StringBuffer stringbuffer = new StringBuffer();
      int i = (int)(l / 1000L);
      int j = i / 3600;
      if (j < 10) {
         stringbuffer.append('0');
      }

      stringbuffer.append(j);
      stringbuffer.append(':');
      if (j > 0) {
         i -= j * 3600;
      }

      int k = i / 60;
      if (k < 10) {
         stringbuffer.append('0');
      }

      stringbuffer.append(k);
      stringbuffer.append(':');
      i = i % 60;
      if (i < 10) {
         stringbuffer.append('0');
      }

      stringbuffer.append(i);
      return stringbuffer.toString();
   }

   int glyphIndex(char c) {
      if (c >= 48 && c <= 57) {
         return c - 48;
      } else if (c >= 97 && c <= 122) {
         return c - 97;
      } else if (c >= 65 && c <= 90) {
         return c - 65;
      } else if (c == '!') {
         return 26;
      } else if (c == '\'') {
         return 27;
      } else if (c == '?') {
         return 28;
      } else if (c == '-') {
         return 29;
      } else if (c == '.') {
         return 30;
      } else if (c == ',') {
         return 31;
      } else if (c == '=') {
         return 32;
      } else if (c == '+') {
         return 33;
      } else if (c == '*') {
         return 34;
      } else if (c == '/') {
         return 35;
      } else if (c == '@') {
         return 36;
      } else if (c == '\u0443') {
         return 37;
      } else if (c == ':') {
         return 38;
      } else if (c == '"') {
         return 39;
      } else if (c == '(') {
         return 40;
      } else if (c == ')') {
         return 41;
      } else if (c == '\u0445') {
         return 42;
      } else if (c == '\u0444') {
         return 43;
      } else {
         return c == '\u0442' ? 101 : 100;
      }
   }

   public int randomInt(int max) {
      return Math.abs(this.random.nextInt() % max);
   }

   public void loadImages(String[] names) {
      try {
         int i = 0;
         dataStream = new DataInputStream(midlet.getClass().getResourceAsStream("/res/pzg.pak"));
         dataStream.skip(30 + 22 * resourceSizes.length);

         for (int j = 0; j < resourceNames.length && i < names.length; j++) {
            boolean flag = true;

            int k;
            for (k = 0; k < names.length; k++) {
               if (names[k].equals(resourceNames[j].toString())) {
                  flag = false;
                  break;
               }
            }

            if (!flag) {
               resourceBytes = new byte[resourceSizes[j]];
               if (screenState == 21) {
                  this.showSplash();
               }

               for (int l = 0; l < resourceBytes.length; l++) {
                  resourceBytes[l] = (byte)dataStream.read();
                  resourceBytes[l] = decodeByte(resourceBytes[l]);
               }

               images[k] = Image.createImage(resourceBytes, 0, resourceBytes.length);
               i++;
            } else {
               dataStream.skip(resourceSizes[j]);
            }
         }

         dataStream.close();
      } catch (Exception e) {
      }

      System.gc();
   }

   private static byte decodeByte(byte value) {
      return (byte)(cipherMode == 1 ? value - cipherKey & 255 : value + cipherKey & 255);
   }

   private int bytesToInt(byte[] bytes) {
      return bytes[0] & 255 | (bytes[1] & 255) << 8 | (bytes[2] & 255) << 16 | (bytes[3] & 255) << 24;
   }

   public void loadResourceIndex(String s) {
      byte[] buf = new byte[10];
      dataStream = new DataInputStream(midlet.getClass().getResourceAsStream(s));

      try {
         dataStream.read(buf, 0, 6);
         if (!new String(buf, 0, 6).equals("DEEPAK")) {
            return;
         }

         dataStream.read(buf, 0, 4);
         dataStream.read(buf, 0, 4);
         int i = this.bytesToInt(buf);
         resourceSizes = new int[i];
         resourceNames = new StringBuffer[i];
         cipherMode = (byte)dataStream.read();
         cipherKey = (byte)dataStream.read();
         dataStream.read(buf, 0, 10);
         dataStream.read(buf, 0, 4);
         int j = 0;

         for (int k = 0; k < i; k++) {
            int l = readBytes(buf, 0, 10);

            for (int i1 = 0; i1 < buf.length; i1++) {
               buf[i1] = decodeByte(buf[i1]);
            }

            resourceNames[j] = new StringBuffer();
            resourceNames[j++].append(new String(buf));

            for (int j1 = resourceNames[j - 1].length() - 1; j1 >= 0; j1--) {
               if (resourceNames[j - 1].charAt(j1) == '\u0000') {
                  resourceNames[j - 1].deleteCharAt(j1);
               }
            }

            for (int k1 = 0; k1 < 10 - l; k1++) {
               dataStream.read();
            }

            for (int l1 = 0; l1 < 4; l1++) {
               buf[l1] = (byte)dataStream.read();
               buf[l1] = decodeByte(buf[l1]);
            }

            resourceSizes[k] = this.bytesToInt(buf);

            for (int i2 = 0; i2 < 8; i2++) {
               dataStream.read();
            }
         }

         dataStream.close();
      } catch (Exception exception) {
         System.out.println("I/O Error [GetFileTable] : " + exception.toString());
         exception.printStackTrace();
      }
   }

   public static int readBytes(byte[] bytes, int i, int j) throws Exception {
      int k = 0;

      try {
         for (k = 0; k < j; k++) {
            int i1 = dataStream.read();
            if (i1 == -1) {
               return k;
            }

            bytes[i + k] = (byte)i1;
         }
      } catch (IOException ioexception) {
      }

      return k;
   }

   public void startList(String title) {
      textLines = null;
      textLines = new Vector();
      screenTitle = title;
   }

   void buildListImage(int i) {
      this.updateVisibleRows();
      int i1 = images[3].getHeight();
      int k1 = images[6].getHeight();
      int l1 = images[6].getWidth();
      if (!menuAnimation) {
         this.scrollVisibleCount = visibleRows * k1 / i1 + 1;
         this.scrollIndex = textLines.size();
      }

      if (visibleRows == textLines.size()) {
         listBuffer = Image.createImage(images[4].getWidth(), (images[6].getHeight() - 2) * textLines.size() + images[4].getHeight() - 2);
         Graphics g2 = listBuffer.getGraphics();
         g2.setColor(backgroundColor);
         g2.fillRect(0, 0, listBuffer.getWidth(), listBuffer.getHeight());

         int k2;
         for (k2 = 0; k2 < this.scrollVisibleCount; k2++) {
            g2.drawImage(images[3], 2, k2 * i1, Graphics.TOP | Graphics.LEFT);
            g2.drawImage(images[3], l1 - images[3].getWidth() - 1, k2 * i1, Graphics.TOP | Graphics.LEFT);
         }

         g2.drawImage(images[4], 0, listBuffer.getHeight() - images[4].getHeight(), Graphics.TOP | Graphics.LEFT);

         for (k2 = this.scrollIndex - 1; k2 >= 0; k2--) {
            g2.drawImage(images[6], 1, (textLines.size() - k2 - 1) * (k1 - 2), Graphics.TOP | Graphics.LEFT);
            this.drawText(g2, 1 + this.centerTextX((String)textLines.elementAt(textLines.size() - k2 - 1), l1), (textLines.size() - k2 - 1) * (k1 - 2) + 6, (String)textLines.elementAt(textLines.size() - k2 - 1), backgroundColor, textLines.size() - k2 - 1 - i, textLines.size() - k2 - 1 - i);
            g2.setClip(0, 0, listBuffer.getWidth(), listBuffer.getHeight());
         }
      } else {
         listBuffer = Image.createImage(images[4].getWidth(), (images[6].getHeight() - 2) * (visibleRows + 1));
         this.drawListItems(-firstVisibleRow * (k1 - 2));
      }
   }

   void addTextLine(String text) {
      textLines.addElement(text.charAt(0) == ' ' ? text.substring(1) : text);
   }

   void drawListFrame(Graphics g) {
      int i = images[2].getWidth();
      int j = images[2].getHeight();
      int k = screenWidth - i >> 1;
      int l = i - images[4].getWidth() >> 1;
      g.drawImage(listBuffer, k + l, j - 1 + this.listTopOffset, Graphics.TOP | Graphics.LEFT);
      g.drawImage(images[2], k, this.listTopOffset, Graphics.TOP | Graphics.LEFT);
      g.drawImage(images[5], k + l + 2, j - images[5].getHeight() + this.listTopOffset, Graphics.TOP | Graphics.LEFT);
      g.drawImage(images[5], k + i - l - 9, j - images[5].getHeight() + this.listTopOffset, Graphics.TOP | Graphics.LEFT);
      if (firstVisibleRow > 0) {
         g.drawImage(images[7], k + l + listBuffer.getWidth() + 3, j - 1 + this.listTopOffset + listBuffer.getHeight() - l - 5, Graphics.TOP | Graphics.LEFT);
      }

      if (firstVisibleRow + visibleRows < textLines.size()) {
         g.drawImage(images[8], k + l + listBuffer.getWidth() + 3, j - 1 + this.listTopOffset + listBuffer.getHeight() - (l >> 1) - 5, Graphics.TOP | Graphics.LEFT);
      }
   }

   void drawListItems(int i) {
      int i1 = images[3].getHeight();
      int k1 = images[6].getHeight();
      int l1 = images[6].getWidth();
      Graphics g2 = listBuffer.getGraphics();
      g2.setColor(backgroundColor);
      g2.fillRect(0, 0, listBuffer.getWidth(), listBuffer.getHeight());

      for (int i2 = 0; i2 < this.scrollVisibleCount; i2++) {
         g2.drawImage(images[3], 2, i2 * i1 + i, Graphics.TOP | Graphics.LEFT);
         g2.drawImage(images[3], l1 - images[3].getWidth() - 1, i2 * i1 + i, Graphics.TOP | Graphics.LEFT);
      }

      g2.drawImage(images[4], 0, textLines.size() * (images[6].getHeight() - 2) - 2 + i, Graphics.TOP | Graphics.LEFT);

      for (int j2 = textLines.size() - 1; j2 >= 0; j2--) {
         g2.drawImage(images[6], 1, (textLines.size() - j2 - 1) * (k1 - 2) + i, Graphics.TOP | Graphics.LEFT);
         if (this.scrollDirection == 1) {
            this.drawText(g2, 1 + this.centerTextX((String)textLines.elementAt(textLines.size() - j2 - 1), l1), (textLines.size() - j2 - 1) * (k1 - 2) + 6 + i, (String)textLines.elementAt(textLines.size() - j2 - 1), backgroundColor, 1, 1);
         } else {
            this.drawText(g2, 1 + this.centerTextX((String)textLines.elementAt(textLines.size() - j2 - 1), l1), (textLines.size() - j2 - 1) * (k1 - 2) + 6 + i, (String)textLines.elementAt(textLines.size() - j2 - 1), backgroundColor, textLines.size() - j2 - 1 - menuIndex, textLines.size() - j2 - 1 - menuIndex);
         }

         g2.setClip(0, 0, listBuffer.getWidth(), listBuffer.getHeight());
      }
   }

   void scrollToSelection() {
      if (menuIndex < firstVisibleRow + 1 && visibleRows != textLines.size() && (menuIndex != 0 || this.moveFromX == textLines.size() - 1)) {
         this.scrollCount = 0;
         this.scrollStep = images[6].getHeight() / 3;
         this.scrolling = true;
         this.scrollDirection = 3;
      } else if (menuIndex - firstVisibleRow >= visibleRows) {
         this.scrollCount = 0;
         this.scrollStep = images[6].getHeight() / 3;
         this.scrolling = true;
         this.scrollDirection = 2;
      } else {
         Graphics g2 = listBuffer.getGraphics();
         this.drawText(g2, 1 + this.centerTextX((String)textLines.elementAt(this.moveFromX), images[6].getWidth()), (this.moveFromX - firstVisibleRow) * (images[6].getHeight() - 2) + 6, (String)textLines.elementAt(this.moveFromX), backgroundColor, 1, 1);
         g2.setClip(0, 0, listBuffer.getWidth(), listBuffer.getHeight());
         this.drawText(g2, 1 + this.centerTextX((String)textLines.elementAt(menuIndex), images[6].getWidth()), (menuIndex - firstVisibleRow) * (images[6].getHeight() - 2) + 6, (String)textLines.elementAt(menuIndex), backgroundColor, 0, 0);
      }
   }

   int centerTextX(String s, int i) {
      int j = 0;

      for (int k = 0; k < s.length(); k++) {
         int l = this.glyphIndex(s.charAt(k));
         if (l == 100) {
            j += 6;
         } else {
            j += glyphWidths[l];
         }
      }

      return (i >> 1) - (j >> 1);
   }

   char indexToChar(int i) {
      if (i >= 1 && i <= 26) {
         return (char)(i - 1 + 97);
      } else if (i >= 27 && i <= 36) {
         return (char)(i - 27 + 48);
      } else {
         switch (i) {
            case 37:
               return '!';
            case 38:
               return '?';
            case 39:
               return '-';
            case 40:
               return '.';
            case 41:
               return ',';
            case 42:
               return ':';
            case 43:
               return '*';
            case 44:
               return '@';
            case 0:
               return ' ';
            default:
               return 0;
         }
      }
   }

   public void buildNameEntry() {
      this.scrollCount = 8;
      this.scrollStep = 6;
      this.scrollMode = 12;
      this.scrollVisibleCount = 12;
      titleBuffer = Image.createImage(97, 9);
      this.startList(" abcdefghijklmnopqrstuvwxyz0123456789!?-.,:*@\u0444\u0445");
      textLines = null;
      boardImage = Image.createImage(this.scrollCount * this.scrollMode + 1 + 4, this.scrollStep * this.scrollVisibleCount + (this.scrollVisibleCount - 7 - 2) + 4);
      Graphics g3 = titleBuffer.getGraphics();
      g3.setColor(8390424);
      g3.fillRect(0, 0, titleBuffer.getWidth(), titleBuffer.getHeight());
      int i = this.drawText(g3, 2, 1, "name : ", backgroundColor, 0, 0);
      this.drawText(g3, i, 1, this.nameBuffer.toString(), 8390424, 0, 0);
      Graphics g2 = boardImage.getGraphics();
      g2.setColor(8390424);
      g2.fillRect(1, 1, boardImage.getWidth() - 2, boardImage.getHeight() - 2);
      g2.setColor(10132122);
      g2.drawRect(0, 0, boardImage.getWidth() - 1, boardImage.getHeight() - 1);
      int j = 4;
      int k = 4;
      int pos = 0;

      for (int l = 0; l < this.scrollStep; l++) {
         for (int i1 = 0; i1 < this.scrollCount; i1++) {
            if (pos >= screenTitle.length()) {
               return;
            }

            int j1 = this.glyphIndex(screenTitle.charAt(pos++));
            if (menuIndex == this.scrollCount * l + i1) {
               g2.setColor(16368789);
               g2.setClip(j - 2, k - 2, this.scrollMode + 1, this.scrollVisibleCount + 1);
               g2.drawRect(j - 2, k - 2, this.scrollMode, this.scrollVisibleCount);
               if (j1 == 100) {
                  j += this.scrollMode;
                  continue;
               }
            }

            if (!(screenTitle.charAt(pos - 1) >= 48) || !(screenTitle.charAt(pos - 1) <= 57)) {
               if (j1 == 100) {
                  j += this.scrollMode;
                  continue;
               }

               g2.setClip(j, k, glyphWidths[j1], 7);
               g2.drawImage(fontImage, j - glyphOffsetX[j1], k - glyphOffsetY[j1], Graphics.TOP | Graphics.LEFT);
            } else {
               g2.setClip(j, k, digitWidths[j1], 7);
               g2.drawImage(images[1], j - digitOffsets[j1], k - 7, Graphics.TOP | Graphics.LEFT);
            }

            j += this.scrollMode;
         }

         j = 4;
         k += this.scrollVisibleCount;
      }
   }

   public void updateNameEntry(int i) {
      switch (i) {
         case 1:
            Graphics g2 = boardImage.getGraphics();
            int j2 = this.moveFromX % this.scrollCount * this.scrollMode + 4;
            int j = this.moveFromX / this.scrollCount * this.scrollVisibleCount + 4;
            g2.setColor(8390424);
            g2.drawRect(j2 - 2, j - 2, this.scrollMode, this.scrollVisibleCount);
            int k2 = menuIndex % this.scrollCount * this.scrollMode + 4;
            int l = menuIndex / this.scrollCount * this.scrollVisibleCount + 4;
            g2.setColor(16368789);
            g2.drawRect(k2 - 2, l - 2, this.scrollMode, this.scrollVisibleCount);
            break;
         case 2:
            Graphics g3 = titleBuffer.getGraphics();
            g3.setColor(8390424);
            g3.fillRect(45, 1, 63, 7);
            this.drawText(g3, 45, 1, this.nameBuffer.toString(), 8390424, 0, 0);
      }

      this.pendingAction = 0;
   }

   public void drawNameEntry(Graphics g) {
      this.drawPanel(g, 5, 5, screenWidth - 10, screenHeight - 10, false);
      g.drawImage(titleBuffer, screenWidth - titleBuffer.getWidth() >> 1, screenHeight - (boardImage.getHeight() + 7 + titleBuffer.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
      g.drawImage(boardImage, screenWidth - boardImage.getWidth() >> 1, (screenHeight - (boardImage.getHeight() + 7 + titleBuffer.getHeight()) >> 1) + titleBuffer.getHeight() + 7, Graphics.TOP | Graphics.LEFT);
   }

   public void drawMessage(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      if (this.messageLines == 1) {
         int l = this.centerTextX(this.messageBuffer.toString(), screenWidth);
         int k1 = (screenHeight - 7) / 2;
         if (!this.messageBoxHidden) {
            this.drawPanel(g, l - 5, k1 - 5, screenWidth - (l << 1) + 10, 17, false);
         }

         this.drawText(g, l, k1, this.messageBuffer.toString(), -1, 0, 0);
      } else {
         String s = "";

         for (int k = 0; k < this.messageLines; k++) {
            if (s.length() < this.messageLineBuffers[k].length()) {
               s = this.messageLineBuffers[k].toString();
            }
         }

         int l1 = this.centerTextX(s, screenWidth);
         int i1 = (screenHeight - 7 * this.messageLines) / 2;
         if (!this.messageBoxHidden) {
            this.drawPanel(g, l1 - 5, i1 - 5, screenWidth - (l1 << 1) + 10, 7 * this.messageLines + this.messageLines * 2 + 10, false);
         }

         for (int j1 = 0; j1 < this.messageLines; j1++) {
            if (this.messageLineBuffers[j1].toString() != "") {
               this.drawText(g, this.centerTextX(this.messageLineBuffers[j1].toString(), screenWidth), (screenHeight - 7 * this.messageLines) / 2 + j1 * 7 + (j1 << 1), this.messageLineBuffers[j1].toString(), -1, 0, 0);
            }
         }
      }
   }

   public void showMessage(String s, boolean flag, boolean flag1, boolean flag2, int i) {
      this.messageBoxHidden = flag;
      this.messageWait = flag1;
      this.messageLines = i;
      if (flag2) {
         this.messageOnly = true;
         this.messageVisible = false;
      } else {
         this.messageOnly = false;
         this.messageVisible = true;
         this.startTime = System.currentTimeMillis();
      }

      if (i == 1) {
         this.messageBuffer.setLength(0);
         this.messageBuffer.append(s);
      } else {
         this.messageLineBuffers = new StringBuffer[i];

         for (int j = 0; j < i; j++) {
            this.messageLineBuffers[j] = new StringBuffer((String)textLines.elementAt(j));
         }
      }
   }

   public int drawText(Graphics g, int i, int j, String s, int k, int l, int i1) {
      for (int j1 = 0; j1 < s.length(); j1++) {
         if (s.charAt(j1) >= '0' && s.charAt(j1) <= '9') {
            i = this.drawSmallText(g, i, j, s.charAt(j1) + "", i1, false);
         } else {
            int k1 = this.glyphIndex(s.charAt(j1));
            if (k1 == 100) {
               i += 6;
            } else if (k1 == 101) {
               i++;
            } else {
               g.setClip(i, j, glyphWidths[k1], 7);
               if (l == 0) {
                  g.drawImage(images[0], i - glyphOffsetX[k1], j - glyphOffsetY[k1], Graphics.TOP | Graphics.LEFT);
               } else {
                  g.drawImage(fontImage, i - glyphOffsetX[k1], j - glyphOffsetY[k1], Graphics.TOP | Graphics.LEFT);
               }

               i += glyphWidths[k1];
            }
         }
      }

      return i;
   }

   public int drawSmallText(Graphics g, int i, int j, String s, int k, boolean flag) {
      int j1;
      if (k == 0) {
         j1 = 1;
      } else {
         j1 = 0;
      }

      for (int k1 = 0; k1 < s.length(); k1++) {
         int l = this.glyphIndex(s.charAt(k1));
         if (l == 38) {
            g.setClip(i, j, 3, 7);
            g.drawImage(images[1], i, j, Graphics.TOP | Graphics.LEFT);
            if (flag) {
               i += 2;
            } else {
               i += 3;
            }
         } else if (l == 30) {
            g.setClip(i, j, 3, 7);
            g.drawImage(images[1], i - 3, j, Graphics.TOP | Graphics.LEFT);
            if (flag) {
               i += 2;
            } else {
               i += 3;
            }
         } else {
            g.setClip(i, j, digitWidths[l], 7);
            g.drawImage(images[1], i - digitOffsets[l], j - (j1 + 1) * 7, Graphics.TOP | Graphics.LEFT);
            i += digitWidths[l];
            if (flag) {
               i--;
            }
         }
      }

      return i;
   }

   public boolean updateGame() {
      this.updateBoardAnimation(this.pendingAction);
      switch (this.pendingAction) {
         case 1:
            if (this.moveDx < 0) {
               this.moveDx -= 5;
            }

            if (this.moveDx > 0) {
               this.moveDx += 5;
            }

            if (this.moveDy < 0) {
               this.moveDy -= 5;
            }

            if (this.moveDy > 0) {
               this.moveDy += 5;
            }
            break;
         case 2:
            if (this.slideX < 0) {
               this.slideX -= 5;
            }

            if (this.slideX > 0) {
               this.slideX += 5;
            }

            if (this.slideY < 0) {
               this.slideY -= 5;
            }

            if (this.slideY > 0) {
               this.slideY += 5;
            }

            int k1 = this.pathCells[this.pathStep << 1];
            int l = this.pathCells[(this.pathStep << 1) + 1];
            int i1 = this.pathCells[this.pathStep - 1 << 1];
            int j = this.pathCells[(this.pathStep - 1 << 1) + 1];
            if (this.slideX != 0 || this.slideY != 0) {
               if (Math.abs(this.slideY) >= 6 || Math.abs(this.slideX) >= 6) {
                  byte moved = (byte)((this.board[j][i1] & 0x30) | this.board[l][k1] & 15);
                  this.board[l][k1] = (byte)(this.board[l][k1] & 48);
                  this.board[j][i1] = (byte)(0xC0 | moved);
                  this.pathStep--;
                  this.slideX = 0;
                  this.slideY = 0;
               }
            } else {
               this.board[l][k1] = (byte)(0xC0 | this.board[l][k1] & 63);
               if (k1 != i1) {
                  if (k1 < i1) {
                     this.slideX = 5;
                  } else {
                     this.slideX = -5;
                  }
               } else if (l != j) {
                  if (l < j) {
                     this.slideY = 5;
                  } else {
                     this.slideY = -5;
                  }
               }
            }
            break;
         case 3:
            this.animStep++;
      }

      switch (this.pendingAction) {
         case 1:
            this.moveCursor(11, 11, (byte)5);
            break;
         case 2:
            if (this.pathStep == 0) {
               this.board[this.cursorY][this.cursorX] = (byte)(this.board[this.cursorY][this.cursorX] & 63);
               this.boardDirty = true;
               if ((this.board[this.cursorY][this.cursorX] & 15) == 8 || (this.board[this.cursorY][this.cursorX] & 15) == 12) {
                  this.moveAnimatedCell((byte)this.pathCells[this.pathLength - 2], (byte)this.pathCells[this.pathLength - 1], this.cursorX, this.cursorY);
               }

               this.pathCells = null;
               System.gc();
               this.pathStep = Integer.MAX_VALUE;
               if (this.checkLinesAt(this.cursorY, this.cursorX)) {
                  this.pathStep = 3;
                  this.comboCount++;
                  this.collectRemovedCells();
                  this.animStep = -1;
                  if (this.comboCount <= 1 || this.comboCount == 11) {
                     if (this.comboCount == 11) {
                        this.showMessage("great explotion", true, false, false, 1);
                     }
                  } else {
                     this.showMessage("combo*" + String.valueOf(this.comboCount), true, false, false, 1);
                  }

                  System.gc();
               } else {
                  this.comboCount = 0;
                  this.pathCells = new int[6];
                  this.pathLength = 0;
                  this.slideX = 0;
                  this.placeNewBalls(3);
                  this.pathStep = 11;
               }
            }
            break;
         case 3:
            if (this.animStep == 0 && vibrateFlag) {
               ;
            }

            if (this.animStep == 5 + (this.pathLength >> 1)) {
               for (int i = 0; i < 9; i++) {
                  for (int l1 = 0; l1 < 9; l1++) {
                     if ((this.board[l1][i] & 128) == 128) {
                        this.board[l1][i] = (byte)(this.board[l1][i] & 48);
                        this.emptyCells++;
                     }
                  }
               }

               this.boardDirty = true;
               this.score += 3 * (this.pathLength >> 1) * this.comboCount;
               if (this.comboCount == 11) {
                  this.comboCount = 1;
               }

               if (this.score > 99999L) {
                  this.score = 99999L;
               }

               if (this.score >= this.levelGoal) {
                  this.showMessage("next level", true, false, false, 1);
                  this.level++;
                  if (this.level > 999) {
                     this.level = 999;
                  }

                  this.levelGoal = this.level * 150;
                  if (this.level > 3) {
                     this.bonusBalls = this.level >> 1;
                  } else {
                     this.bonusBalls = 0;
                  }

                  switch (this.level) {
                     case 2:
                        this.specialInterval = 45;
                        this.specialBallsLeft = 1;
                        break;
                     case 3:
                        this.specialInterval = 40;
                        this.specialBallsLeft = 2;
                        break;
                     case 4:
                        this.specialInterval = 40;
                        this.specialBallsLeft = 1;
                        break;
                     case 5:
                        this.specialInterval = 35;
                        this.specialBallsLeft = 2;
                        break;
                     case 6:
                        this.specialInterval = 35;
                        this.specialBallsLeft = 1;
                        break;
                     case 7:
                        this.specialInterval = 30;
                        this.specialBallsLeft = 2;
                        break;
                     default:
                        this.specialInterval = 30;
                        this.specialBallsLeft = 1;
                  }

                  this.spawnCountdown = 2;
                  this.spawnCounter = 1;
               }
            }
            break;
         case 4:
            this.board[this.cursorY][this.cursorX] = (byte)(this.board[this.cursorY][this.cursorX] & 48 | this.board[this.moveFromY][this.moveFromX] & 15);
            this.board[this.moveFromY][this.moveFromX] = (byte)(this.board[this.moveFromY][this.moveFromX] & 48);
            this.boardDirty = true;
            if ((this.board[this.cursorY][this.cursorX] & 15) == 8 || (this.board[this.cursorY][this.cursorX] & 15) == 12) {
               this.moveAnimatedCell((byte)this.pathCells[this.pathLength - 2], (byte)this.pathCells[this.pathLength - 1], this.cursorX, this.cursorY);
            }

            this.pathCells = null;
            System.gc();
            this.pathStep = Integer.MAX_VALUE;
            if (this.checkLinesAt(this.cursorY, this.cursorX)) {
               this.pathStep = 3;
               this.comboCount++;
               this.collectRemovedCells();
               this.animStep = -1;
               if (this.comboCount <= 1 || this.comboCount == 11) {
                  if (this.comboCount == 11) {
                     this.showMessage("great explotion", true, false, false, 1);
                  }
               } else {
                  this.showMessage("combo*" + String.valueOf(this.comboCount), true, false, false, 1);
               }

               System.gc();
            } else {
               this.comboCount = 0;
               this.pathCells = new int[6];
               this.pathLength = 0;
               this.slideX = 0;
               this.placeNewBalls(3);
               this.pathStep = 11;
            }
      }

      return this.pendingAction == 0 ? false : true;
   }

   public void drawGameHud(Graphics g, boolean flag) {
      int i = screenWidth - titleBuffer.getWidth() >> 1;
      int j = screenHeight - titleBuffer.getHeight() - images[33].getHeight() - 1 - images[38].getHeight() >> 1;
      g.drawImage(titleBuffer, i, j, Graphics.TOP | Graphics.LEFT);
      g.drawImage(images[33], i + titleBuffer.getWidth() - images[33].getWidth(), j + titleBuffer.getHeight(), Graphics.TOP | Graphics.LEFT);
      g.drawImage(images[38], i, j + titleBuffer.getHeight() + images[33].getHeight() + 2, Graphics.TOP | Graphics.LEFT);
      int k = i + (128 - images[39].getWidth());
      g.drawImage(images[39], k, j + titleBuffer.getHeight() + images[33].getHeight() + 2, Graphics.TOP | Graphics.LEFT);
      this.drawSidebar(g, i + titleBuffer.getWidth() - images[33].getWidth(), j + titleBuffer.getHeight() + 1, flag);
      int l = i + (titleBuffer.getWidth() - images[33].getWidth() - boardImage.getWidth() >> 1);
      int i1 = j + (images[33].getHeight() - boardImage.getHeight() >> 1);
      g.drawImage(boardImage, l, titleBuffer.getHeight() + i1 + 1, Graphics.TOP | Graphics.LEFT);
      if (flag && this.pendingAction != 3) {
         if (this.playerTurn) {
            g.setColor(pulseColorsA[this.colorPhase]);
         } else {
            g.setColor(pulseColorsB[this.colorPhase]);
         }

         if (this.colorPhase == 7) {
            this.colorPhase = 0;
         } else {
            this.colorPhase++;
         }

         g.drawRect(l + 11 * this.cursorX + this.moveDx, titleBuffer.getHeight() + i1 + 11 * this.cursorY + this.moveDy + 1, 10, 10);
         g.drawRect(l + 11 * this.cursorX + this.moveDx + 1, titleBuffer.getHeight() + i1 + 11 * this.cursorY + this.moveDy + 2, 8, 8);
      }
   }

   public void drawCell(Graphics g, int i, int j) {
      g.drawImage(images[27 + ((this.board[j][i] & 0x30) >> 4)], 11 * i, 11 * j, Graphics.TOP | Graphics.LEFT);
      byte kind = (byte)(this.board[j][i] & 15);
      if (kind != 0 && kind != 15) {
         if ((this.board[j][i] & 0xC0) == 64) {
            g.drawImage(images[15 + kind - 1], 11 * i, 11 * j, Graphics.TOP | Graphics.LEFT);
         } else if (kind == 13 || kind == 12) {
            if (kind == 13) {
               g.setClip(11 * i, 11 * j, 11, 11);
               g.drawImage(images[2 + kind - 1], 11 * i - this.frameIndex * 11, 11 * j, Graphics.TOP | Graphics.LEFT);
            } else if (kind == 12) {
               g.setClip(11 * i + 1, 11 * j, 10, 11);
               g.drawImage(images[2 + kind - 1], 11 * i + 1 - this.frameIndex * 10, 11 * j, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(0, 0, boardImage.getWidth(), boardImage.getHeight());
         } else {
            if (kind == 8) {
               kind = this.animFrames[this.spriteFrame];
            }

            g.drawImage(images[2 + kind - 1], 11 * i + 1, 11 * j, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   void drawSidebar(Graphics g, int i, int j, boolean flag) {
      int k = 14;
      int l = 50;
      int i1 = 11;

      for (int j1 = 0; j1 < this.nextBalls.size(); j1++) {
         byte kind = (byte)((Integer)this.nextBalls.elementAt(j1)).intValue();
         if (kind >= 14) {
            g.drawImage(images[15 + (byte)(kind - 14) - 1], i + k, j + l + j1 * i1, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[34], i + k, j + l + j1 * i1, Graphics.TOP | Graphics.LEFT);
         } else if (kind == 13 || kind == 12) {
            g.setColor(12457004);
            g.fillRect(i + k, (j + l) + j1 * i1 - 1, 11, 11);
            if (kind == 13) {
               g.setClip(i + k, j + l + j1 * i1, 11, 11);
               g.drawImage(images[2 + kind - 1], i + k - this.frameIndex * 11, j + l + j1 * i1, Graphics.TOP | Graphics.LEFT);
            } else if (kind == 12) {
               g.setClip(i + k + 1, j + l + j1 * i1, 10, 11);
               g.drawImage(images[2 + kind - 1], i + k - this.frameIndex * 10 + 1, j + l + j1 * i1, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
         } else {
            if (kind == 8) {
               kind = this.animFrames[this.spriteFrame];
            }

            g.drawImage(images[2 + kind - 1], i + k + 1, j + l + j1 * i1, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[32], i + k, (j + l + j1 * i1) - 1, Graphics.TOP | Graphics.LEFT);
         }
      }

      g.setColor(12457004);
      g.fillRect(i + 5, j + 31, digitWidths[0] * 3 - 2, 7);
      if (this.level < 10) {
         this.drawSmallText(g, i + 5 + (digitWidths[0] << 1) - 2, j + 31, String.valueOf(this.level), 1, true);
      } else if (this.level < 100) {
         this.drawSmallText(g, i + 5 + digitWidths[0] - 1, j + 31, String.valueOf(this.level), 1, true);
      } else {
         this.drawSmallText(g, i + 5, j + 31, String.valueOf(this.level), 1, true);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      int j2 = screenWidth - titleBuffer.getWidth() >> 1;
      int k2 = screenHeight - titleBuffer.getHeight() - images[33].getHeight() - 2 - images[38].getHeight() >> 1;
      int k1 = 25;
      int l1 = 10;
      int i2 = 62;
      g.fillRect(j2 + k1, k2 + l1, digitWidths[0] * 5 + 3 - 6, 7);
      g.fillRect(j2 + i2, k2 + l1, digitWidths[0] * 6 + 6 - 8, 7);
      g.setColor(12457004);
      long l3 = this.score;
      if (this.score >= 1000L) {
         long l4 = l3 / 10000L;
         long l6 = (l3 - l4 * 10000L) / 1000L;
         int l7 = k1;
         if (l4 == 1L) {
            l7++;
         }

         if (l6 == 1L) {
            l7++;
         }

         if (l4 == 0L) {
            if (l6 != 0L) {
               this.drawSmallText(g, j2 + l7 + digitWidths[0] - 1, k2 + l1, String.valueOf(l6) + ".", 1, true);
            }
         } else {
            this.drawSmallText(g, j2 + l7, k2 + l1, String.valueOf(l4) + String.valueOf(l6) + ".", 1, true);
         }

         l3 = l3 - l3 / 1000L * 1000L;
      }

      if (this.score >= 1000L) {
         if (l3 < 10L) {
            this.drawSmallText(g, j2 + k1 + (digitWidths[0] << 1), k2 + l1, "00" + String.valueOf(l3), 1, true);
         } else if (l3 < 100L) {
            this.drawSmallText(g, j2 + k1 + (digitWidths[0] << 1), k2 + l1, "0" + String.valueOf(l3), 1, true);
         } else {
            this.drawSmallText(g, j2 + k1 + (digitWidths[0] << 1), k2 + l1, String.valueOf(l3), 1, true);
         }
      } else if (l3 < 10L) {
         this.drawSmallText(g, j2 + k1 + (digitWidths[0] << 2) + 2 - 4, k2 + l1, String.valueOf(l3), 1, true);
      } else if (l3 < 100L) {
         this.drawSmallText(g, j2 + k1 + digitWidths[0] * 3 + 2 - 3, k2 + l1, String.valueOf(l3), 1, true);
      } else {
         this.drawSmallText(g, j2 + k1 + (digitWidths[0] << 1) + 2 - 2, k2 + l1, String.valueOf(l3), 1, true);
      }

      if (flag) {
         this.drawSmallText(g, j2 + i2, k2 + l1, this.formatTime(System.currentTimeMillis() - this.gameTimeMillis), 1, true);
      } else {
         this.drawSmallText(g, j2 + i2, k2 + l1, this.formatTime(this.gameTimeMillis), 1, true);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
   }

   public void updateBoardAnimation(int i) {
      Graphics g2 = boardImage.getGraphics();
      int last;
      if (this.frameTick == 0) {
         if (this.spriteFrame < 5) {
            this.spriteFrame++;
         } else {
            this.spriteFrame = 0;
         }

         if (this.frameIndex == 0) {
            this.frameIndex++;
         } else {
            this.frameIndex--;
         }

         this.frameTick = 1;
      } else {
         this.frameTick--;
      }

      for (int i1 = 0; i1 < this.animatedCellCount; i1++) {
         this.drawCell(g2, (this.animatedCells[i1] & 0xF0) >> 4, this.animatedCells[i1] & 15);
      }

      switch (i) {
         case 1:
            this.drawCell(g2, this.moveFromX, this.moveFromY);
            this.drawCell(g2, this.cursorX, this.cursorY);
            if (this.moveFromX != this.cursorX && this.moveFromY != this.cursorY) {
               this.drawCell(g2, this.moveFromX, this.cursorY);
               this.drawCell(g2, this.cursorX, this.moveFromY);
            }

            if (this.boardDirty) {
               this.pendingAction = 0;
               this.boardDirty = false;
            }
            break;
         case 2:
            if (this.boardDirty) {
               this.drawCell(g2, this.cursorX, this.cursorY);
               this.drawCell(g2, this.moveFromX, this.moveFromY);
               this.pendingAction = this.pathStep;
               this.boardDirty = false;
            } else {
               if (this.showNeighbors) {
                  if (this.moveFromX < 8) {
                     this.drawCell(g2, this.moveFromX + 1, this.moveFromY);
                  }

                  if (this.moveFromY < 8) {
                     this.drawCell(g2, this.moveFromX, this.moveFromY + 1);
                  }

                  if (this.moveFromX < 8 && this.moveFromY < 8) {
                     this.drawCell(g2, this.moveFromX + 1, this.moveFromY + 1);
                  }

                  this.showNeighbors = false;
               }

               if (this.pathStep << 1 < this.pathLength - 2) {
                  last = (this.pathStep << 1) + 2;
               } else {
                  last = this.pathStep << 1;
               }

               if (last == 4) {
                  this.moveFromX = (byte)this.pathCells[2];
                  this.moveFromY = (byte)this.pathCells[3];
               }

               for (int step = 0; step <= last; step += 2) {
                  int col = this.pathCells[step];
                  int row = this.pathCells[step + 1];
                  if ((this.board[row][col] & 15) == 15) {
                     g2.drawImage(images[30], 11 * col, 11 * row, Graphics.TOP | Graphics.LEFT);
                  }

                  if (step == last - 2 && last != this.pathStep << 1 || step == last) {
                     g2.drawImage(images[27 + ((this.board[row][col] & 0x30) >> 4)], 11 * col, 11 * row, Graphics.TOP | Graphics.LEFT);
                  }

                  byte kind = (byte)(this.board[row][col] & 15);
                  if (kind != 0 && kind != 15) {
                     if (kind == 12) {
                        g2.setClip(11 * col + this.slideX + 1, 11 * row + this.slideY, 10, 11);
                        g2.drawImage(images[2 + kind - 1], 11 * col + this.slideX + 1 - this.frameIndex * 10, 11 * row + this.slideY, Graphics.TOP | Graphics.LEFT);
                        g2.setClip(0, 0, boardImage.getWidth(), boardImage.getHeight());
                     } else {
                        if (kind == 8) {
                           kind = this.animFrames[this.spriteFrame];
                        }

                        g2.drawImage(images[2 + kind - 1], 11 * col + this.slideX + 1, 11 * row + this.slideY, Graphics.TOP | Graphics.LEFT);
                     }
                  }
               }
            }
            break;
         case 3:
            if (this.boardDirty) {
               int n = 0;

               while (true) {
                  if (n >= this.pathLength) {
                     this.pendingAction = 0;
                     this.boardDirty = false;
                     this.pathCells = null;
                     break;
                  }

                  int col = this.pathCells[n];
                  int row = this.pathCells[n + 1];
                  g2.drawImage(images[27 + ((this.board[row][col] & 0x30) >> 4)], 11 * col, 11 * row, Graphics.TOP | Graphics.LEFT);
                  n += 2;
               }
            } else {
               int n = 0;

               while (true) {
                  if (n >= this.pathLength) {
                     int m = 0;

                     while (true) {
                        if (m >= this.pathLength) {
                           break;
                        }

                        int col = this.pathCells[m];
                        int row = this.pathCells[m + 1];
                        if (m >> 1 <= this.animStep) {
                           this.board[row][col] = (byte)(this.board[row][col] & 240);
                           byte frame = (byte)(this.animStep - (m >> 1));
                           if (frame < 5) {
                              g2.drawImage(images[22 + frame], 11 * col - 7, 11 * row - 7, Graphics.TOP | Graphics.LEFT);
                           } else {
                              g2.drawImage(images[27 + ((this.board[row][col] & 0x30) >> 4)], 11 * col, 11 * row, Graphics.TOP | Graphics.LEFT);
                           }
                        }

                        m += 2;
                     }
                     break;
                  }

                  int col = this.pathCells[n];
                  int row = this.pathCells[n + 1];
                  this.drawCell(g2, col, row);
                  if (col > 0) {
                     this.drawCell(g2, col - 1, row);
                     if (row > 0) {
                        this.drawCell(g2, col - 1, row - 1);
                     }

                     if (row < 8) {
                        this.drawCell(g2, col - 1, row + 1);
                     }
                  }

                  if (col < 8) {
                     this.drawCell(g2, col + 1, row);
                     if (row > 0) {
                        this.drawCell(g2, col + 1, row - 1);
                     }

                     if (row < 8) {
                        this.drawCell(g2, col + 1, row + 1);
                     }
                  }

                  if (row > 0) {
                     this.drawCell(g2, col, row - 1);
                  }

                  if (row < 8) {
                     this.drawCell(g2, col, row + 1);
                  }

                  n += 2;
               }
            }
            break;
         case 4:
            if (this.boardDirty) {
               this.drawCell(g2, this.cursorX, this.cursorY);
               this.drawCell(g2, this.moveFromX, this.moveFromY);
               if (this.moveFromX < 8) {
                  this.drawCell(g2, this.moveFromX + 1, this.moveFromY);
               }

               if (this.moveFromY < 8) {
                  this.drawCell(g2, this.moveFromX, this.moveFromY + 1);
               }

               if (this.moveFromX < 8 && this.moveFromY < 8) {
                  this.drawCell(g2, this.moveFromX + 1, this.moveFromY + 1);
               }

               this.pendingAction = this.pathStep;
               this.boardDirty = false;
            }
            break;
         case 10:
            if (this.moveFromX != -1) {
               this.drawCell(g2, this.moveFromX, this.moveFromY);
               if (this.moveFromX < 8) {
                  this.drawCell(g2, this.moveFromX + 1, this.moveFromY);
               }

               if (this.moveFromY < 8) {
                  this.drawCell(g2, this.moveFromX, this.moveFromY + 1);
               }

               if (this.moveFromX < 8 && this.moveFromY < 8) {
                  this.drawCell(g2, this.moveFromX + 1, this.moveFromY + 1);
               }
            }

            if (this.boardDirty) {
               this.pendingAction = 0;
               this.boardDirty = false;
            }

            if (this.colorPhase == 3) {
               this.moveFromX = this.cursorX;
               this.moveFromY = this.cursorY;
               this.boardDirty = true;
            }
            break;
         case 11:
            for (last = 0; last < this.pathLength; last += 2) {
               this.drawCell(g2, this.pathCells[last], this.pathCells[last + 1]);
            }

            if (this.clearedBlockerX != -1 && this.clearedBlockerY != -1) {
               this.drawCell(g2, this.clearedBlockerX, this.clearedBlockerY);
               this.removeAnimatedCell((byte)this.clearedBlockerX, (byte)this.clearedBlockerY);
               this.clearedBlockerX = -1;
               this.clearedBlockerY = -1;
            }

            this.pendingAction = this.slideX;
            this.slideX = 0;
            this.pathCells = null;
            this.boardDirty = false;
            if (this.pendingAction == 3) {
               this.collectRemovedCells();
               this.animStep = -1;
            } else {
               if (this.emptyCells == 0) {
                  screenState = 14;
                  pendingKey = Integer.MAX_VALUE;
                  this.gameTimeMillis = System.currentTimeMillis() - this.gameTimeMillis;
                  this.showMessage("Game Over", false, false, false, 1);
                  break;
               }

               this.nextBalls = null;
               this.spawnBalls(3);
               if (this.blockerCount > 0) {
                  this.blockerRounds++;
               }

               if (this.blockerRounds == 5) {
                  this.clearBlocker();
                  this.blockerRounds = 0;
                  this.blockerCount--;
                  this.emptyCells++;
               }

               this.idleCounter++;
               break;
            }
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         default:
            break;
      }

      if (this.selectedX != -1) {
         g2.drawImage(images[31], 11 * this.selectedX, 11 * this.selectedY, Graphics.TOP | Graphics.LEFT);
      }
   }

   public void buildBoardImage() {
      Graphics g = null;
      this.buildBoardHeader(g);
      boardImage = Image.createImage(99, 99);
      Graphics g2 = boardImage.getGraphics();

      for (int i = 0; i < 9; i++) {
         for (int j = 0; j < 9; j++) {
            this.drawCell(g2, i, j);
         }
      }
   }

   void buildBoardHeader(Graphics g) {
      titleBuffer = Image.createImage(images[35].getWidth() + images[36].getWidth() + images[37].getWidth(), images[35].getHeight());
      Graphics g2 = titleBuffer.getGraphics();
      g2.setColor(backgroundColor);
      g2.fillRect(0, 0, titleBuffer.getWidth(), titleBuffer.getHeight());
      int i = 0;
      g2.drawImage(images[35], i, 0, Graphics.TOP | Graphics.LEFT);
      i += images[35].getWidth();
      g2.drawImage(images[37], i, 0, Graphics.TOP | Graphics.LEFT);
      i += images[37].getWidth();
      g2.drawImage(images[36], i, 0, Graphics.TOP | Graphics.LEFT);
   }

   void collectRemovedCells() {
      this.pathCells = new int[162];
      this.pathLength = 0;

      for (int i = 0; i < 9; i++) {
         for (int j = 0; j < 9; j++) {
            if ((this.board[j][i] & 128) == 128) {
               this.pathCells[this.pathLength++] = i;
               this.pathCells[this.pathLength++] = j;
            }
         }
      }
   }

   public void moveCursor(int i, int j, byte margin) {
      if (Math.abs(this.moveDx) >= i - margin && Math.abs(this.moveDy) >= j - margin) {
         if (this.moveDx > 0) {
            this.moveFromX = this.cursorX;
            this.moveFromY = this.cursorY;
            this.cursorX = (byte)(this.cursorX + this.moveDx / i + 1);
            if (this.moveDy > 0) {
               this.cursorY = (byte)(this.cursorY + this.moveDy / j + 1);
               if ((this.board[this.moveFromY + this.moveDy / j + 1][this.moveFromX + this.moveDx / i + 1] & 64) != 0) {
                  this.moveDx = margin;
                  this.moveDy = margin;
                  return;
               }
            } else {
               this.cursorY = (byte)(this.cursorY + this.moveDy / j - 1);
               if ((this.board[this.moveFromY + this.moveDy / j - 1][this.moveFromX + this.moveDx / i + 1] & 64) != 0) {
                  this.moveDx = margin;
                  this.moveDy = (byte)(-margin);
                  return;
               }
            }
         } else {
            this.moveFromX = this.cursorX;
            this.moveFromY = this.cursorY;
            this.cursorX = (byte)(this.cursorX + this.moveDx / i - 1);
            if (this.moveDy > 0) {
               this.cursorY = (byte)(this.cursorY + this.moveDy / j + 1);
               if ((this.board[this.moveFromY + this.moveDy / j + 1][this.moveFromX + this.moveDx / i - 1] & 64) != 0) {
                  this.moveDx = (byte)(-margin);
                  this.moveDy = margin;
                  return;
               }
            } else {
               this.cursorY = (byte)(this.cursorY + this.moveDy / j - 1);
               if ((this.board[this.moveFromY + this.moveDy / j - 1][this.moveFromX + this.moveDx / i - 1] & 64) != 0) {
                  this.moveDx = (byte)(-margin);
                  this.moveDy = (byte)(-margin);
                  return;
               }
            }
         }

         this.moveDx = 0;
         this.moveDy = 0;
         this.boardDirty = true;
      } else if (Math.abs(this.moveDx) >= i - margin) {
         this.moveFromX = this.cursorX;
         this.moveFromY = this.cursorY;
         if (this.moveDx > 0) {
            this.cursorX = (byte)(this.cursorX + this.moveDx / i + 1);
            if ((this.board[this.cursorY][this.moveFromX + this.moveDx / i + 1] & 64) != 0) {
               this.moveDx = margin;
               return;
            }
         } else {
            this.cursorX = (byte)(this.cursorX + this.moveDx / i - 1);
            if ((this.board[this.cursorY][this.moveFromX + this.moveDx / i - 1] & 64) != 0) {
               this.moveDx = (byte)(-margin);
               return;
            }
         }

         this.moveDx = 0;
         this.boardDirty = true;
      } else if (Math.abs(this.moveDy) >= j - margin) {
         this.moveFromX = this.cursorX;
         this.moveFromY = this.cursorY;
         if (this.moveDy > 0) {
            this.cursorY = (byte)(this.cursorY + this.moveDy / j + 1);
            if ((this.board[this.moveFromY + this.moveDy / j + 1][this.cursorX] & 64) != 0) {
               this.moveDy = margin;
               return;
            }
         } else {
            this.cursorY = (byte)(this.cursorY + this.moveDy / j - 1);
            if ((this.board[this.moveFromY + this.moveDy / j - 1][this.cursorX] & 64) != 0) {
               this.moveDy = (byte)(-margin);
               return;
            }
         }

         this.moveDy = 0;
         this.boardDirty = true;
      }
   }

   public boolean canMoveDirection(int i) {
      switch (i) {
         case 1:
            if (this.cursorX == 0) {
               return false;
            }

            for (int j1 = this.cursorX - 1; j1 >= 0; j1--) {
               if ((this.board[this.cursorY][j1] & 64) == 0) {
                  return true;
               }
            }
            break;
         case 2:
            if (this.cursorX == 8) {
               return false;
            }

            for (int k = this.cursorX + 1; k < 9; k++) {
               if ((this.board[this.cursorY][k] & 64) == 0) {
                  return true;
               }
            }
            break;
         case 3:
            if (this.cursorY == 0) {
               return false;
            }

            for (int l = this.cursorY - 1; l >= 0; l--) {
               if ((this.board[l][this.cursorX] & 64) == 0) {
                  return true;
               }
            }
            break;
         case 4:
            if (this.cursorY == 8) {
               return false;
            }

            for (int i1 = this.cursorY + 1; i1 < 9; i1++) {
               if ((this.board[i1][this.cursorX] & 64) == 0) {
                  return true;
               }
            }
            break;
         case 5:
            if (this.cursorX == 0 || this.cursorY == 0) {
               return false;
            }

            int k1 = this.cursorY - 1;

            for (int l1 = this.cursorX - 1; k1 >= 0 && l1 >= 0; l1--) {
               if ((this.board[k1][l1] & 64) == 0) {
                  return true;
               }

               k1--;
            }
            break;
         case 6:
            if (this.cursorX == 0 || this.cursorY == 8) {
               return false;
            }

            int j2 = this.cursorY + 1;

            for (int i3 = this.cursorX - 1; j2 < 9 && i3 >= 0; i3--) {
               if ((this.board[j2][i3] & 64) == 0) {
                  return true;
               }

               j2++;
            }
            break;
         case 7:
            if (this.cursorX == 8 || this.cursorY == 8) {
               return false;
            }

            int k2 = this.cursorY + 1;

            for (int j3 = this.cursorX + 1; k2 < 9 && j3 < 9; j3++) {
               if ((this.board[k2][j3] & 64) == 0) {
                  return true;
               }

               k2++;
            }
            break;
         case 8:
            if (this.cursorX == 8 || this.cursorY == 0) {
               return false;
            }

            int l2 = this.cursorY - 1;

            for (int k3 = this.cursorX + 1; l2 >= 0 && k3 < 9; k3++) {
               if ((this.board[l2][k3] & 64) == 0) {
                  return true;
               }

               l2--;
            }
            break;
         case 0:
      }

      return false;
   }

   public boolean checkLinesAt(int i, int j) {
      byte colorBefore = 0;
      byte colorAfter = 0;
      if ((this.board[i][j] & 15) >= 8) {
         int k = j;

         while (k != 0) {
            k--;
            byte cell = (byte)(this.board[i][k] & 15);
            if (cell == 0 || cell == 13) {
               break;
            }

            if (cell > 0 && cell < 8) {
               colorBefore = cell;
               break;
            }
         }

         int j3 = j;

         while (j3 != 8) {
            j3++;
            byte cell = (byte)(this.board[i][j3] & 15);
            if (cell == 0 || cell == 13) {
               break;
            }

            if (cell > 0 && cell < 8) {
               colorAfter = cell;
               break;
            }
         }

         if (this.checkLine(i, j, colorBefore, 1)) {
            return true;
         }

         if (this.checkLine(i, j, colorAfter, 1)) {
            return true;
         }

         int k3 = i;

         while (k3 != 0) {
            k3--;
            byte cell = (byte)(this.board[k3][j] & 15);
            if (cell == 0 || cell == 13) {
               break;
            }

            if (cell > 0 && cell < 8) {
               colorBefore = cell;
               break;
            }
         }

         int i4 = i;

         while (i4 != 8) {
            i4++;
            byte cell = (byte)(this.board[i4][j] & 15);
            if (cell == 0 || cell == 13) {
               break;
            }

            if (cell > 0 && cell < 8) {
               colorAfter = cell;
               break;
            }
         }

         if (this.checkLine(i, j, colorBefore, 2)) {
            return true;
         }

         if (this.checkLine(i, j, colorAfter, 2)) {
            return true;
         }

         int l = i;
         int k1 = j;

         while (l != 0 && k1 != 0) {
            l--;
            k1--;
            byte cell = (byte)(this.board[l][k1] & 15);
            if (cell == 0 || cell == 13) {
               break;
            }

            if (cell > 0 && cell < 8) {
               colorBefore = cell;
               break;
            }
         }

         int k5 = i;
         int l5 = j;

         while (k5 != 8 && l5 != 8) {
            k5++;
            l5++;
            byte cell = (byte)(this.board[k5][l5] & 15);
            if (cell == 0 || cell == 13) {
               break;
            }

            if (cell > 0 && cell < 8) {
               colorAfter = cell;
               break;
            }
         }

         if (this.checkLine(i, j, colorBefore, 3)) {
            return true;
         }

         if (this.checkLine(i, j, colorAfter, 3)) {
            return true;
         }

         int j1 = i;
         int i2 = j;

         while (j1 != 0 && i2 != 8) {
            j1--;
            i2++;
            byte cell = (byte)(this.board[j1][i2] & 15);
            if (cell == 0 || cell == 13) {
               break;
            }

            if (cell > 0 && cell < 8) {
               colorBefore = cell;
               break;
            }
         }

         int i6 = i;
         int j6 = j;

         while (i6 != 8 && j6 != 0) {
            i6++;
            j6--;
            byte cell = (byte)(this.board[i6][j6] & 15);
            if (cell == 0 || cell == 13) {
               break;
            }

            if (cell > 0 && cell < 8) {
               colorAfter = cell;
               break;
            }
         }

         if (this.checkLine(i, j, colorBefore, 4)) {
            return true;
         }

         if (this.checkLine(i, j, colorAfter, 4)) {
            return true;
         }
      } else {
         byte cell = (byte)(this.board[i][j] & 15);
         if (this.checkLine(i, j, cell, 1)) {
            return true;
         }

         if (this.checkLine(i, j, cell, 2)) {
            return true;
         }

         if (this.checkLine(i, j, cell, 3)) {
            return true;
         }

         if (this.checkLine(i, j, cell, 4)) {
            return true;
         }
      }

      return false;
   }

   public boolean checkLine(int i, int j, int k, int l) {
      if (k == 0) {
         return false;
      } else {
         int i1 = 0;
         if (!this.sameColor(k, this.board[i][j] & 15)) {
            return false;
         } else {
            int before = 0;
            int after = 0;
            i1++;
            switch (l) {
               case 1:
                  int k3 = j;

                  while (k3 != 0) {
                     k3--;
                     if (!this.sameColor(k, this.board[i][k3] & 15)) {
                        break;
                     }

                     before++;
                     i1++;
                  }

                  int j4 = j;

                  while (j4 != 8) {
                     j4++;
                     if (!this.sameColor(k, this.board[i][j4] & 15)) {
                        break;
                     }

                     after++;
                     i1++;
                  }

                  if (i1 >= 5) {
                     if (i1 == 9) {
                        this.comboCount = 10;
                     }

                     for (int k4 = j - before; k4 <= j + after; k4++) {
                        if ((this.board[i][k4] & 15) == 12) {
                           this.removeBallsOfColor(k);
                           this.removeAnimatedCell((byte)k4, (byte)i);
                        } else if ((this.board[i][k4] & 15) == 8) {
                           this.removeAnimatedCell((byte)k4, (byte)i);
                        }

                        if ((this.board[i][k4] & 192) == 64) {
                           this.lockedCount--;
                        }

                        this.board[i][k4] = (byte)(0x80 | this.board[i][k4] & 0x7F);
                     }

                     return true;
                  }
                  break;
               case 2:
                  int l3 = i;

                  while (l3 != 0) {
                     l3--;
                     if (!this.sameColor(k, this.board[l3][j] & 15)) {
                        break;
                     }

                     before++;
                     i1++;
                  }

                  int k4 = i;

                  while (k4 != 8) {
                     k4++;
                     if (!this.sameColor(k, this.board[k4][j] & 15)) {
                        break;
                     }

                     after++;
                     i1++;
                  }

                  if (i1 >= 5) {
                     if (i1 == 9) {
                        this.comboCount = 10;
                     }

                     for (int l4 = i - before; l4 <= i + after; l4++) {
                        if ((this.board[l4][j] & 15) == 12) {
                           this.removeBallsOfColor(k);
                           this.removeAnimatedCell((byte)j, (byte)l4);
                        } else if ((this.board[l4][j] & 15) == 8) {
                           this.removeAnimatedCell((byte)j, (byte)l4);
                        }

                        if ((this.board[l4][j] & 192) == 64) {
                           this.lockedCount--;
                        }

                        this.board[l4][j] = (byte)(0x80 | this.board[l4][j] & 0x7F);
                     }

                     return true;
                  }
                  break;
               case 3:
                  int i4 = i;
                  int i3 = j;

                  while (i4 != 0 && i3 != 0) {
                     i4--;
                     i3--;
                     if (!this.sameColor(k, this.board[i4][i3] & 15)) {
                        break;
                     }

                     before++;
                     i1++;
                  }

                  int j5 = i;
                  int j3 = j;

                  while (j5 != 8 && j3 != 8) {
                     j5++;
                     j3++;
                     if (!this.sameColor(k, this.board[j5][j3] & 15)) {
                        break;
                     }

                     after++;
                     i1++;
                  }

                  if (i1 >= 5) {
                     if (i1 == 9) {
                        this.comboCount = 10;
                     }

                     for (int l5 = 1; l5 <= before; l5++) {
                        if ((this.board[i - l5][j - l5] & 15) == 12) {
                           this.removeBallsOfColor(k);
                           this.removeAnimatedCell((byte)(j - l5), (byte)(i - l5));
                        } else if ((this.board[i - l5][j - l5] & 15) == 8) {
                           this.removeAnimatedCell((byte)(j - l5), (byte)(i - l5));
                        }

                        if ((this.board[i - l5][j - l5] & 192) == 64) {
                           this.lockedCount--;
                        }

                        this.board[i - l5][j - l5] = (byte)(0x80 | this.board[i - l5][j - l5] & 0x7F);
                     }

                     for (int i6 = 0; i6 <= after; i6++) {
                        if ((this.board[i + i6][j + i6] & 15) == 12) {
                           this.removeBallsOfColor(k);
                           this.removeAnimatedCell((byte)(j + i6), (byte)(i + i6));
                        } else if ((this.board[i + i6][j + i6] & 15) == 8) {
                           this.removeAnimatedCell((byte)(j + i6), (byte)(i + i6));
                        }

                        if ((this.board[i + i6][j + i6] & 192) == 64) {
                           this.lockedCount--;
                        }

                        this.board[i + i6][j + i6] = (byte)(0x80 | this.board[i + i6][j + i6] & 0x7F);
                     }

                     return true;
                  }
                  break;
               case 4:
                  int j6 = i;
                  int k5 = j;

                  while (j6 != 0 && k5 != 8) {
                     j6--;
                     k5++;
                     if (!this.sameColor(k, this.board[j6][k5] & 15)) {
                        break;
                     }

                     before++;
                     i1++;
                  }

                  int l6 = i;
                  int l2 = j;

                  while (l6 != 8 && l2 != 0) {
                     l6++;
                     l2--;
                     if (!this.sameColor(k, this.board[l6][l2] & 15)) {
                        break;
                     }

                     after++;
                     i1++;
                  }

                  if (i1 >= 5) {
                     if (i1 == 9) {
                        this.comboCount = 10;
                     }

                     for (int i7 = 1; i7 <= before; i7++) {
                        if ((this.board[i - i7][j + i7] & 15) == 12) {
                           this.removeBallsOfColor(k);
                           this.removeAnimatedCell((byte)(j + i7), (byte)(i - i7));
                        } else if ((this.board[i - i7][j + i7] & 15) == 8) {
                           this.removeAnimatedCell((byte)(j + i7), (byte)(i - i7));
                        }

                        if ((this.board[i - i7][j + i7] & 192) == 64) {
                           this.lockedCount--;
                        }

                        this.board[i - i7][j + i7] = (byte)(0x80 | this.board[i - i7][j + i7] & 0x7F);
                     }

                     for (int j7 = 0; j7 <= after; j7++) {
                        if ((this.board[i + j7][j - j7] & 15) == 12) {
                           this.removeBallsOfColor(k);
                           this.removeAnimatedCell((byte)(j - j7), (byte)(i + j7));
                        } else if ((this.board[i + j7][j - j7] & 15) == 8) {
                           this.removeAnimatedCell((byte)(j - j7), (byte)(i + j7));
                        }

                        if ((this.board[i + j7][j - j7] & 192) == 64) {
                           this.lockedCount--;
                        }

                        this.board[i + j7][j - j7] = (byte)(0x80 | this.board[i + j7][j - j7] & 0x7F);
                     }

                     return true;
                  }
            }

            return false;
         }
      }
   }

   public boolean sameColor(int i, int j) {
      if (i != 0 && j != 0) {
         if (i == j) {
            return true;
         } else if (j == 12 || j == 8) {
            return true;
         } else if ((i == 3 || i == 6) && j == 10) {
            return true;
         } else if ((i == 4 || i == 7) && j == 9) {
            return true;
         } else {
            return (i == 1 || i == 5) && j == 11;
         }
      } else {
         return false;
      }
   }

   public void clearBlocker() {
      int i = this.randomInt(this.blockerCount);
      int count = 0;

      for (int j = 0; j < 9; j++) {
         for (int k = 0; k < 9; k++) {
            if ((this.board[k][j] & 15) == 13) {
               if (count == i) {
                  this.board[k][j] = (byte)(this.board[k][j] & 240);
                  this.clearedBlockerX = j;
                  this.clearedBlockerY = k;
                  return;
               }

               count++;
            }
         }
      }
   }

   public void removeBallsOfColor(int i) {
      for (int j = 0; j < 9; j++) {
         for (int k = 0; k < 9; k++) {
            if ((this.board[k][j] & 15) == i) {
               if ((this.board[k][j] & 192) == 64) {
                  this.lockedCount--;
               }

               this.board[k][j] = (byte)(0x80 | (byte)(this.board[k][j] & 127));
            }
         }
      }
   }

   public void spawnBalls(int i) {
      if (this.emptyCells < i) {
         i = this.emptyCells;
      }

      this.nextBalls = new Vector();

      for (int j = 0; j < i; j++) {
         this.spawnCountdown = 9 - (this.emptyCells - j) / 9 + 2;
         if (this.spawnCounter >= this.spawnCountdown && this.bonusBalls != 0 && this.lockedCount < this.level >> 2) {
            this.nextBalls.addElement(new Integer(this.randomInt(7) + 14 + 1));
            this.spawnCounter = 1;
            this.bonusBalls--;
            this.lockedCount++;
         } else {
            this.spawnCounter++;
            if (this.emptyCells <= this.specialInterval && this.specialBallsLeft > 0) {
               this.nextBalls.addElement(new Integer(12));
               this.specialBallsLeft--;
            } else if (this.idleCounter > 1) {
               this.nextBalls.addElement(new Integer(this.randomInt(13) + 1));
               this.idleCounter = 0;
            } else {
               this.nextBalls.addElement(new Integer(this.randomInt(7) + 1));
            }
         }
      }
   }

   // Entries pack a cell as (x << 4 | y)
   void moveAnimatedCell(byte fromX, byte fromY, byte toX, byte toY) {
      for (int i = 0; i < this.animatedCellCount; i++) {
         if (fromX == (byte)((this.animatedCells[i] & 0xF0) >> 4) && fromY == (byte)(this.animatedCells[i] & 15)) {
            this.animatedCells[i] = (byte)(toX << 4 | toY);
            break;
         }
      }
   }

   void removeAnimatedCell(byte x, byte y) {
      int i;
      for (i = 0; i < this.animatedCellCount && (x != (byte)((this.animatedCells[i] & 0xF0) >> 4) || y != (byte)(this.animatedCells[i] & 15)); i++) {
      }

      this.animatedCellCount--;

      for (int j = i; j < this.animatedCellCount; j++) {
         this.animatedCells[j] = this.animatedCells[j + 1];
      }
   }

   void addAnimatedCell(byte x, byte y) {
      this.animatedCells[this.animatedCellCount++] = (byte)(x << 4 | y);
   }

   public void placeNewBalls(int i) {
      int j1 = 0;
      if (i > this.emptyCells) {
         i = this.emptyCells;
      }

      if (i > this.nextBalls.size()) {
         i = this.nextBalls.size();
      }

      for (int j = 0; j < i; j++) {
         int k = this.randomInt(this.emptyCells);
         int i1 = -1;

         int l;
         for (l = 0; l < 9; l++) {
            for (j1 = 0; j1 < 9; j1++) {
               if ((this.board[j1][l] & 15) == 0) {
                  i1++;
               }

               if (i1 == k) {
                  break;
               }
            }

            if (i1 == k) {
               break;
            }
         }

         int k1 = ((Integer)this.nextBalls.elementAt(j)).intValue();
         if (k1 >= 14) {
            this.board[j1][l] = (byte)(this.board[j1][l] & 240 | (k1 - 14 & 15 | 64));
         } else {
            if (k1 == 13) {
               this.blockerCount++;
            }

            this.board[j1][l] = (byte)(this.board[j1][l] & 240 | k1 & 15);
            if (k1 == 13 || k1 == 12 || k1 == 8) {
               this.addAnimatedCell((byte)l, (byte)j1);
            }
         }

         if (this.pathCells != null) {
            this.pathCells[this.pathLength++] = l;
            this.pathCells[this.pathLength++] = j1;
         }

         if (this.checkLinesAt(j1, l)) {
            this.slideX = 3;
         }

         this.emptyCells--;
      }
   }

   public void newBoard() {
      this.emptyCells = 81;
      this.board = new byte[9][9];

      for (int i = 0; i < 9; i++) {
         for (int j = 0; j < 9; j++) {
            this.board[i][j] = (byte)(this.randomInt(3) << 4);
         }
      }
   }

   public boolean selectCell() {
      this.pathStep = 0;
      if (this.cursorX == this.selectedX && this.cursorY == this.selectedY) {
         this.moveFromX = this.selectedX;
         this.moveFromY = this.selectedY;
         this.selectedX = -1;
         this.selectedY = -1;
         this.pendingAction = 10;
         this.playerTurn = true;
         this.pathStep = 1;
         return false;
      } else if ((this.board[this.cursorY][this.cursorX] & 15) != 0) {
         if ((this.board[this.cursorY][this.cursorX] & 15) == 13) {
            return false;
         } else {
            this.moveFromX = this.selectedX;
            this.moveFromY = this.selectedY;
            this.selectedX = this.cursorX;
            this.selectedY = this.cursorY;
            this.pendingAction = 10;
            this.pathStep = 1;
            return false;
         }
      } else {
         return this.findPath();
      }
   }

   public int popClosestCell() {
      if (this.pathLength < 1) {
         return -1;
      } else {
         int i = this.distanceMap[1][this.pathCells[0]];
         int j = 0;

         for (int k = 1; k < this.pathLength; k++) {
            if (i > this.distanceMap[1][this.pathCells[k]]) {
               i = this.distanceMap[1][this.pathCells[k]];
               j = k;
            }
         }

         int l = this.pathCells[j];

         for (int i1 = j; i1 < this.pathLength - 1; i1++) {
            this.pathCells[i1] = this.pathCells[i1 + 1];
         }

         this.pathLength--;
         return l;
      }
   }

   // distanceMap[0] holds each cell's predecessor, distanceMap[1] its distance from the selected ball
   public void initPathSearch() {
      this.distanceMap = new int[2][81];
      int i = 0;

      int l = 0;

      for (int j = 0; j < 9; j++) {
         for (int k = 0; k < 9; k++) {
            this.distanceMap[0][l] = -1;
            if ((this.board[j][k] & 15) == 0) {
               this.distanceMap[1][l] = Integer.MAX_VALUE;
               i++;
            } else {
               this.distanceMap[1][l] = -1;
            }

            l++;
         }
      }

      this.distanceMap[1][this.selectedY * 9 + this.selectedX] = 0;
      this.pathCells = new int[i + 1];
      this.pathLength = this.pathCells.length;
      int i1 = 0;
      this.pathCells[i1++] = this.selectedY * 9 + this.selectedX;

      for (int j1 = 0; j1 < 81; j1++) {
         if ((this.board[j1 / 9][j1 % 9] & 15) == 0) {
            this.pathCells[i1++] = j1;
         }
      }
   }

   public void relaxCell(int i, int j) {
      if (this.distanceMap[1][j] != -1) {
         if (this.distanceMap[1][j] > this.distanceMap[1][i] + 1) {
            this.distanceMap[1][j] = this.distanceMap[1][i] + 1;
            this.distanceMap[0][j] = i;
         }
      }
   }

   public boolean findPath() {
      this.initPathSearch();

      while (this.pathLength > 0) {
         int i = this.popClosestCell();
         if (i == -1) {
            break;
         }

         int j = i / 9;
         int k = i % 9;
         if (j != 0) {
            this.relaxCell(i, (j - 1) * 9 + k);
         }

         if (j != 8) {
            this.relaxCell(i, (j + 1) * 9 + k);
         }

         if (k != 0) {
            this.relaxCell(i, j * 9 + k - 1);
         }

         if (k != 8) {
            this.relaxCell(i, j * 9 + k + 1);
         }
      }

      return this.buildPath();
   }

   public boolean buildPath() {
      this.pathCells = null;
      int i = this.distanceMap[0][this.cursorY * 9 + this.cursorX];
      int j = this.distanceMap[1][this.cursorY * 9 + this.cursorX];
      if (i == -1) {
         return false;
      } else if (j != Integer.MAX_VALUE && j >= 0) {
         this.pathCells = new int[162];
         this.pathCells[0] = this.cursorX;
         this.pathCells[1] = this.cursorY;
         if (ballAnimation) {
            this.board[this.cursorY][this.cursorX] = (byte)(this.board[this.cursorY][this.cursorX] & 240 | 15);
         }

         this.pathLength = 2;

         while (i != -1) {
            if (ballAnimation && (this.board[i / 9][i % 9] & 15) == 0) {
               this.board[i / 9][i % 9] = (byte)(this.board[i / 9][i % 9] & 240 | 15);
            }

            this.pathCells[this.pathLength++] = i % 9;
            this.pathCells[this.pathLength++] = i / 9;
            i = this.distanceMap[0][i];
         }

         this.distanceMap = null;
         System.gc();
         return true;
      } else {
         return false;
      }
   }

   public byte readByte(RecordStore store, int recordId) {
      try {
         this.recordInput = new ByteArrayInputStream(store.getRecord(recordId));
         dataStream = new DataInputStream(this.recordInput);
         byte value = dataStream.readByte();
         this.recordInput = null;
         dataStream = null;
         return value;
      } catch (Exception e) {
         this.recordInput = null;
         dataStream = null;
         return -1;
      }
   }

   public int readInt(RecordStore store, int recordId) {
      try {
         this.recordInput = new ByteArrayInputStream(store.getRecord(recordId));
         dataStream = new DataInputStream(this.recordInput);
         int j = dataStream.readInt();
         this.recordInput = null;
         dataStream = null;
         return j;
      } catch (Exception e) {
         this.recordInput = null;
         dataStream = null;
         return -1;
      }
   }

   public long readLong(RecordStore store, int recordId) {
      try {
         this.recordInput = new ByteArrayInputStream(store.getRecord(recordId));
         dataStream = new DataInputStream(this.recordInput);
         long l = dataStream.readLong();
         this.recordInput = null;
         dataStream = null;
         return l;
      } catch (Exception e) {
         this.recordInput = null;
         dataStream = null;
         return -1L;
      }
   }

   public String readString(RecordStore store, int recordId) {
      try {
         this.recordInput = new ByteArrayInputStream(store.getRecord(recordId));
         dataStream = new DataInputStream(this.recordInput);
         String s = dataStream.readUTF();
         this.recordInput = null;
         dataStream = null;
         return s;
      } catch (Exception e) {
         this.recordInput = null;
         dataStream = null;
         return null;
      }
   }

   public byte[] readBlock(RecordStore store, int recordId, int size) {
      byte[] data = new byte[size];

      try {
         this.recordInput = new ByteArrayInputStream(store.getRecord(recordId));
         dataStream = new DataInputStream(this.recordInput);
         int k = dataStream.read(data);
         this.recordInput = null;
         dataStream = null;
         if (k != 0) {
            return data;
         }
      } catch (Exception e) {
         this.recordInput = null;
         dataStream = null;
      }

      return null;
   }

   public boolean writeByte(RecordStore store, int recordId, byte value) {
      byte[] data = new byte[1];
      data[0] = value;

      try {
         if (recordId == 0) {
            store.addRecord(data, 0, 1);
         } else {
            store.setRecord(recordId, data, 0, 1);
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public boolean writeInt(RecordStore store, int recordId, int value) {

      try {
         this.recordOutput = new ByteArrayOutputStream();
         this.recordDataOut = new DataOutputStream(this.recordOutput);

         try {
            this.recordDataOut.writeInt(value);
         } catch (IOException ioexception) {
            this.recordOutput = null;
            this.recordDataOut = null;
            return false;
         }

         byte[] data = this.recordOutput.toByteArray();
         if (recordId == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(recordId, data, 0, data.length);
         }

         this.recordOutput = null;
         this.recordDataOut = null;
         return true;
      } catch (Exception e) {
         this.recordOutput = null;
         this.recordDataOut = null;
         return false;
      }
   }

   public boolean writeString(RecordStore store, int recordId, String str) {

      try {
         this.recordOutput = new ByteArrayOutputStream();
         this.recordDataOut = new DataOutputStream(this.recordOutput);

         try {
            this.recordDataOut.writeUTF(str);
         } catch (IOException ioexception) {
            this.recordOutput = null;
            this.recordDataOut = null;
            return false;
         }

         byte[] data = this.recordOutput.toByteArray();
         if (recordId == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(recordId, data, 0, data.length);
         }

         this.recordOutput = null;
         this.recordDataOut = null;
         return true;
      } catch (Exception e) {
         this.recordOutput = null;
         this.recordDataOut = null;
         return false;
      }
   }

   public boolean writeLong(RecordStore store, int recordId, long value) {

      try {
         this.recordOutput = new ByteArrayOutputStream();
         this.recordDataOut = new DataOutputStream(this.recordOutput);

         try {
            this.recordDataOut.writeLong(value);
         } catch (IOException ioexception) {
            this.recordOutput = null;
            this.recordDataOut = null;
            return false;
         }

         byte[] data = this.recordOutput.toByteArray();
         if (recordId == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(recordId, data, 0, data.length);
         }

         this.recordOutput = null;
         this.recordDataOut = null;
         return true;
      } catch (Exception e) {
         this.recordOutput = null;
         this.recordDataOut = null;
         return false;
      }
   }

   public boolean writeBlock(RecordStore store, int recordId, byte[] data) {
      try {
         if (recordId == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(recordId, data, 0, data.length);
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public void saveOptions() {
      byte base = 0;
      byte flags;
      if (soundFlag) {
         flags = (byte)(base | 128);
      } else {
         flags = (byte)(base & 127);
      }

      if (vibrateFlag) {
         flags = (byte)(flags | 64);
      } else {
         flags = (byte)(flags & 191);
      }

      if (internetEnabled) {
         flags = (byte)(flags | 32);
      } else {
         flags = (byte)(flags & 223);
      }

      if (menuAnimation) {
         flags = (byte)(flags | 16);
      } else {
         flags = (byte)(flags & 239);
      }

      if (ballAnimation) {
         flags = (byte)(flags | 8);
      } else {
         flags = (byte)(flags & 247);
      }

      writeByte(hiscoreStore, 1, flags);
   }

   public void loadOptions() {
      int i = readByte(hiscoreStore, 1);
      if ((i & 0x80) != 0) {
         soundFlag = true;
      } else {
         soundFlag = false;
      }

      if ((i & 0x40) != 0) {
         vibrateFlag = true;
      } else {
         vibrateFlag = false;
      }

      if ((i & 0x20) != 0) {
         internetEnabled = true;
      } else {
         internetEnabled = false;
      }

      if ((i & 0x10) != 0) {
         menuAnimation = true;
      } else {
         menuAnimation = false;
      }

      if ((i & 8) != 0) {
         ballAnimation = true;
      } else {
         ballAnimation = false;
      }
   }

   public void loadHiscore(int recordId) {
      playerName = this.readString(hiscoreStore, recordId);
      this.pathStep = this.readInt(hiscoreStore, recordId + 1);
   }

   public boolean addHiscore(boolean append, String name, long score) {
      if (append) {
         writeString(hiscoreStore, 0, name);
         writeInt(hiscoreStore, 0, (int)score);
      } else {
         int i = 2;

         while (i < 22 && this.readInt(hiscoreStore, i + 1) >= score) {
            i += 2;
         }

         if (i == 22) {
            return false;
         }

         int j = 20;

         while (j > i) {
            writeString(hiscoreStore, j, this.readString(hiscoreStore, j - 2));
            writeInt(hiscoreStore, j + 1, this.readInt(hiscoreStore, j - 1));
            j -= 2;
         }

         writeString(hiscoreStore, i, name);
         writeInt(hiscoreStore, i + 1, (int)score);
      }

      return true;
   }

   public boolean saveGame() {
      if (!writeByte(savedGameStore, 1, (byte)1)) {
         return false;
      } else {
         byte[] data = new byte[81];

         for (int i = 0; i < 9; i++) {
            for (int l1 = 0; l1 < 9; l1++) {
               data[i * 9 + l1] = this.board[i][l1];
            }
         }

         if (!writeBlock(savedGameStore, 2, data)) {
            return false;
         } else {
            data = new byte[this.nextBalls.size()];

            for (int j = 0; j < data.length; j++) {
               data[j] = (byte)((Integer)this.nextBalls.elementAt(j)).intValue();
            }

            if (!writeBlock(savedGameStore, 3, data)) {
               return false;
            } else if (!writeLong(savedGameStore, 4, this.score)) {
               return false;
            } else if (!writeLong(savedGameStore, 5, this.gameTimeMillis)) {
               return false;
            } else if (!writeByte(savedGameStore, 6, (byte)this.animatedCellCount)) {
               return false;
            } else {
               data = new byte[this.animatedCellCount];

               for (int k = 0; k < this.animatedCellCount; k++) {
                  data[k] = this.animatedCells[k];
               }

               return !writeBlock(savedGameStore, 7, data) ? false : true;
            }
         }
      }
   }

   public boolean loadGame() {
      byte[] data = null;
      if (readByte(savedGameStore, 1) == 1) {
         if (this.board == null) {
            this.board = new byte[9][9];
         }

         data = readBlock(savedGameStore, 2, 81);

         for (int i = 0; i < 9; i++) {
            for (int l1 = 0; l1 < 9; l1++) {
               this.board[i][l1] = data[i * 9 + l1];
            }
         }

         this.nextBalls = new Vector();
         data = readBlock(savedGameStore, 3, 3);

         for (int j = 0; j < 3; j++) {
            // Fewer than three were saved when fewer cells were empty; 0 is no ball.
            if (data[j] != 0) {
               this.nextBalls.addElement(new Integer(data[j]));
            }
         }

         this.score = readLong(savedGameStore, 4);
         this.gameTimeMillis = readLong(savedGameStore, 5);
         this.animatedCellCount = readByte(savedGameStore, 6);
         data = readBlock(savedGameStore, 7, this.animatedCellCount);
         if (this.animatedCells == null) {
            this.animatedCells = new byte[81];
         }

         for (int k = 0; k < this.animatedCellCount; k++) {
            this.animatedCells[k] = data[k];
         }

         return true;
      } else {
         return false;
      }
   }
}
