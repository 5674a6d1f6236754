/*
 * Runs the overworld of a tile-based role-playing game on a full-screen MIDP canvas. The
 * constructor loads images, starts a new game or restores a save, and then starts a thread that
 * moves the hero every 30 ms or so and calls repaint. paint draws whichever screen the byte state
 * selects. Key events only set flags: held directions, actionPressed and cancelPressed. The loop,
 * drawDialog and triggerEvent read and clear them. Maps come from resource files as three tile
 * layers, and the codes in the event layer are passed to triggerEvent, which runs dialogs, gives
 * items, warps between maps or starts battles. Story progress is kept in questFlags, questStage,
 * questStarted and unlockedPassage, and saveGame and loadGame pack these into one 40-byte
 * RecordStore record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import src.RpgMidlet;

/**
 * A full-screen canvas that is also the Runnable for its own game thread. One instance holds the
 * whole overworld state, and Battle and ItemScreen are each built with a reference back to it.
 */
public final class AdventureCanvas extends Canvas
  implements Runnable {

  public Battle overlayScreen;
  /**
   * Screen being shown: 1 map, 2 item popup, 3 battle, 4 status, 5 inventory, 6 shop, 51 black
   * image. paint and keyPressed both dispatch on it.
   */
  public byte state;
  /**
   * Number of the last map given to loadMap. It selects the NPC set in setupMapNpcs and indexes
   * the warp table in loadGame, where it must lie in 0 to 5.
   */
  public byte mapId;
  /**
   * Set to mapId after each map load, so while a warp event runs it still names the map being
   * left. Events 41, 42 and 43 use it to pick the entry point.
   */
  public byte previousMapId;
  /**
   * Map size in 16-pixel tiles, read as signed bytes from the map file; a map 30 tiles wide is 480
   * pixels wide.
   */
  public byte mapWidth;
  public byte mapHeight;
  /**
   * Facing: 1 up, 2 down, 3 left, 4 right.
   */
  public byte direction;
  /**
   * Column of the 20-pixel-wide hero frame: 0 to 2 walk up, 3 to 5 down, 6 to 8 left, 9 to 11
   * right. The first frame of each group is the standing pose.
   */
  public byte walkFrame;
  /**
   * Counts walking steps so that walkFrame advances on every second step.
   */
  public byte frameTick;
  public long keyCooldown;
  /**
   * Top-left corner of the hero's 20 by 24 sprite, in map pixels.
   */
  public int playerX;
  public int playerY;
  /**
   * Map pixel shown at the screen's top-left corner, recomputed by drawMap on every map paint.
   */
  public int cameraX;
  public int cameraY;
  public int randomRoll;
  /**
   * Scratch tile coordinates shared by the probes in movePlayer.
   */
  public int tileX = 0;
  public int tileY = 0;
  public byte tileValue;
  /**
   * Range of tiles that drawMap draws, with the end excluded, and the pixel shift of the first
   * drawn tile past the screen edge.
   */
  public int viewStartX = 0;
  public int viewStartY = 0;
  public int viewEndX = 0;
  public int viewEndY = 0;
  public int offsetX = 0;
  public int offsetY = 0;
  /**
   * Drawn layer, stored row-major at x + y * mapWidth. A value of 0 is empty, and any other value
   * v draws tileImages[v - 1].
   */
  public static byte mapTiles[];
  /**
   * Second layer from the map file, also row-major. movePlayer snaps the hero's position only
   * where this layer is nonzero.
   */
  public byte collisionTiles[];
  /**
   * Event layer, indexed [x][y]. A value of 0 lets the hero walk in; any other value blocks and is
   * passed to triggerEvent. NPCs, warps and encounter markers are written into it after the file
   * is read.
   */
  public static byte collisionMap[][];
  /**
   * One row per NPC on the current map: tile x, tile y, the frame of npcImage to draw, and a
   * fourth value. It is null when the map has no NPCs.
   */
  public byte npcPlacements[][];
  /**
   * Four progress counters, each in [i][0]. Row 0 drives event 9, row 1 event 10, row 2 the reward
   * of event 24 and row 3 event 12. Values 0 to 3 mark how far each conversation has gone.
   */
  public byte questFlags[][];
  /**
   * While this is true, run does not move the hero and paint draws the dialog box over the map.
   */
  public boolean dialogOpen;
  /**
   * Opens the five-row menu. It stays set under the status screen and the inventory, and the hero
   * cannot move while it is set.
   */
  public boolean menuOpen;
  public boolean leftHeld;
  public boolean rightHeld;
  public boolean upHeld;
  public boolean downHeld;
  /**
   * Set by the left soft key or by FIRE, and cleared when used, so one press turns one dialog page
   * or starts one conversation. keyReleased clears it if nothing used it.
   */
  public boolean actionPressed;
  public boolean cancelPressed;
  /**
   * True while loadMap runs; paint then draws only the loading screen.
   */
  public boolean loadingMap;
  /**
   * Until this is set, getTile reports code 42 as -1. That value still blocks the hero but matches
   * no event, so the passage warp cannot fire.
   */
  public boolean unlockedPassage;
  /**
   * Changes which NPCs are placed on maps 1 and 4. It takes effect the next time loadMap calls
   * setupMapNpcs.
   */
  public boolean questStarted;
  public boolean musicStopped;
  /**
   * Story stage. paint turns stages 6, 9, 12, 15 and 18 into one-time warps, and drawDialog moves
   * stages 1, 5, 11 and 17 on by one when a dialog closes.
   */
  public byte questStage;
  /**
   * Dialog lines, separated by '~'.
   */
  public String dialogText;
  public String popupText = "\u5f97\u5230\u7269\u54c1";
  /**
   * dialogPageCount is the number of '~' in dialogText. dialogPage is the number of the '~' that
   * starts the first line shown, and it moves by 3.
   */
  public byte dialogPageCount;
  public byte dialogPage;
  /**
   * State that closing the popup returns to.
   */
  public byte returnState;
  /**
   * Selected menu row, 0 to 4, wrapping at both ends.
   */
  public byte menuCursor;
  /**
   * Player stats. Each short is saved as two bytes and each byte as one.
   */
  public short experience;
  public short experienceNeeded;
  public short gold;
  public byte level;
  public byte attack;
  public byte defense;
  public short hp;
  public short maxHp;
  public short mp;
  public short maxMp;
  public byte weaponId;
  public byte armorId;
  /**
   * Graphics from the latest paint call, kept so that drawStatusScreen and showPopup can draw
   * without a parameter. Those methods therefore work only while paint is running.
   */
  public static Graphics currentGraphics;
  /**
   * Tile sheet, released once splitMapTiles has cut it up.
   */
  public Image mapImage;
  /**
   * 64 tiles of 16 by 16 pixels, indexed by a drawn-layer value minus one.
   */
  public static Image tileImages[];
  /**
   * Loaded on the first paint in state 51 and kept after that.
   */
  public Image fadeImage;
  public static Image heroImage;
  public static Image npcImage;
  public Thread gameThread;
  public Battle battleScreen;
  public ItemScreen inventoryScreen;
  /**
   * Within one pass of the loop, holds first the pass's start time and then its duration.
   */
  public long frameStartTime;
  public static Random random;
  /**
   * Drawn in this order. The index is menuCursor, which keyPressed maps to status, inventory,
   * save, close menu and restart.
   */
  public static String menuItems[] = {
    "\u5c5e\u6027", "\u7269\u54c1",
    "\u4fdd\u5b58", "\u7ee7\u7eed",
    "\u83dc\u5355"
  };

  /**
   * Images load before splitMapTiles cuts the sheet, and inventoryScreen exists before
   * startNewGame or loadGame write item counts into it. state is set and the thread is started
   * last, so the loop and paint begin only after a map is loaded.
   */
  public AdventureCanvas() {
    setFullScreenMode(true);
    mapImage = loadImage("map");
    heroImage = loadImage("hero");
    npcImage = loadImage("npc");
    splitMapTiles();
    battleScreen = new Battle(this);
    inventoryScreen = new ItemScreen(this);
    // Seeded from the clock, so battle rolls differ between runs.
    random = new Random(System.currentTimeMillis());

    if (RpgMidlet.continueGame) {
	loadOrStartGame();
    } else {
	startNewGame();
    }

    state = 1;
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * The sheet is one row of 64 tiles, and tile i starts at x = i * 16, so tile 5 is cut from x =
   * 80. The sheet is then dropped, since only the cut tiles are drawn.
   */
  private void splitMapTiles() {
    tileImages = new Image[64];
    for (int i = 0; i < 64; i++) {
      tileImages[i] = Image.createImage(mapImage, i << 4, 0, 16, 16, 0);
    }
    mapImage = null;
  }

  /**
   * Sets up a fresh hero: the intro dialog open, starting stats, one starter weapon and one
   * starter armor, three of each potion, map 1 loaded and every quest counter at 0.
   */
  private void startNewGame() {
    int i;

    setDialog((new StringBuffer())
      .append("~\u79bb\u5bb6\u51fa\u8d70\u4e2d.....~")
	.append("\u5f00\u59cb\u6211\u7684\u6d41\u6d6a\u751f\u6d3b!~")
	  .toString());
    // Stage 4 is the value event 24 checks for before its first conversation.
    questStage = 4;
    // Pixel 240, 208 is the corner of tile 15, 13.
    playerX = 240;
    playerY = 208;
    experienceNeeded = 5;
    experience = 0;
    direction = 2;
    walkFrame = 3;
    weaponId = 1;
    armorId = 1;
    level = 0;
    maxMp = 126;
    mp = 126;
    hp = 126;
    maxHp = 126;
    defense = 2;
    attack = 2;

    // Clears all four weapon and armor counts and sets both potion counts to 3. Slot 0 of weapons
    // and of armors then gets one item, matching weaponId and armorId of 1.
    for (i = 0; i < 4; i++) {
      inventoryScreen.weapons[i][0] = 0;
      inventoryScreen.armors[i][0] = 0;
      if (i < 2) {
        inventoryScreen.potions[i][0] = 3;
      }
    }

    inventoryScreen.weapons[0][0] = 1;
    inventoryScreen.armors[0][0] = 1;

    // A failure here is printed and otherwise ignored.
    try {
      loadMap(1);
    } catch (Exception e) {
      System.out.println("load map is Error.");
    }

    // previousMapId starts equal to mapId, which is 1.
    previousMapId = mapId;
    questFlags = new byte[4][1];
    for (i = 0; i < questFlags.length; i++)
      questFlags[i][0] = 0;
  }

  /**
   * Falls back to a new game when no save exists or reading the save fails.
   */
  private void loadOrStartGame() {
    if (!loadGame())
      startNewGame();
  }

  /**
   * Runs at the end of loadMap, on the freshly read event layer. It lists the NPCs to draw for the
   * current map and writes each one's event code into collisionMap at its tile, so that tile
   * blocks the hero and triggers that event when touched. Maps outside 1 to 4, and map 4 once
   * questStarted is set, get no NPCs.
   */
  private void setupMapNpcs() {
    if (npcPlacements != null)
      npcPlacements = null;
    switch (mapId) {
    case 1:
      // Once event 10 has started the quest, map 1 gains a fifth NPC at tile 23, 11 carrying code
      // 10.
      if (questStarted) {
        npcPlacements = new byte[5][4];
        npcPlacements[4][0] = 23;
        npcPlacements[4][1] = 11;
        npcPlacements[4][2] = 2;
        npcPlacements[4][3] = 12;
	collisionMap[23][11] = 10;
      } else {
        npcPlacements = new byte[4][4];
      }
      npcPlacements[0][0] = 5;
      npcPlacements[0][1] = 7;
      npcPlacements[0][2] = 3;
      npcPlacements[0][3] = 9;
      collisionMap[5][7] = 13;
      npcPlacements[1][0] = 17;
      npcPlacements[1][1] = 5;
      npcPlacements[1][2] = 0;
      npcPlacements[1][3] = 21;
      collisionMap[17][5] = 21;
      npcPlacements[2][0] = 25;
      npcPlacements[2][1] = 14;
      npcPlacements[2][2] = 1;
      npcPlacements[2][3] = 11;
      collisionMap[25][14] = 24;
      npcPlacements[3][0] = 11;
      npcPlacements[3][1] = 19;
      npcPlacements[3][2] = 4;
      npcPlacements[3][3] = 12;
      collisionMap[11][19] = 9;
      break;

    case 2:
      npcPlacements = new byte[1][4];
      npcPlacements[0][0] = 22;
      npcPlacements[0][1] = 1;
      npcPlacements[0][2] = 3;
      npcPlacements[0][3] = 17;
      collisionMap[22][1] = 17;
      break;

    case 3:
      npcPlacements = new byte[1][4];
      npcPlacements[0][0] = 23;
      npcPlacements[0][1] = 5;
      npcPlacements[0][2] = 0;
      npcPlacements[0][3] = 12;
      collisionMap[23][5] = 12;
      break;

    case 4:
      // The NPC at tile 1, 18 with code 10 appears here only before the quest starts.
      if (!questStarted) {
        npcPlacements = new byte[1][4];
        npcPlacements[0][0] = 1;
        npcPlacements[0][1] = 18;
        npcPlacements[0][2] = 2;
        npcPlacements[0][3] = 10;
	collisionMap[1][18] = 10;
      }
      break;
    }
  }

  /**
   * Called after each repaint from the game thread. Besides drawing, it fires the warps queued by
   * questStage. In state 2 it calls showPopup again, which resets state and returnState.
   */
  public void paint(Graphics g) {
    // keyCooldown counts painted frames while in battle with battleScreen in state 2, 4 or 5.
    // keyPressed ignores keys until more than 10 have passed, then resets the count.
    if (state == 3 && battleScreen != null && (battleScreen.state == 4 || battleScreen.state == 5 || battleScreen.state == 2)) {
	keyCooldown += 1L;
    }
    currentGraphics = g;
    // While a map is loading its arrays may be half built, so nothing else is drawn.
    if (loadingMap) {
	g.setColor(0);
	g.setClip(0, 0, 176, 208);
	g.fillRect(0, 0, 176, 208);
	g.setColor(0xffffff);
	g.drawString("\u88c5\u8f7d\u4e2d...", 88, 90, Graphics.TOP | Graphics.HCENTER);
	return;
    }
    // Each of these stages runs its warp once and then moves on by one, so the next paint does not
    // repeat it. For example, stage 6, reached when the dialog of event 10 closes, reloads map 1.
    if (questStage == 6) {
	triggerEvent(40);
	questStage = 7;
    } else if (questStage == 9) {
	triggerEvent(41);
	questStage = 10;
    } else if (questStage == 12) {
	triggerEvent(40);
	questStage = 13;
    } else if (questStage == 15) {
	triggerEvent(41);
	questStage = 16;
    } else if (questStage == 18) {
	triggerEvent(40);
	questStage = 19;
    }
    switch (state) {
      case 1:
        drawMap(g);
        if (dialogOpen)
  	    drawDialog(g);
        if (menuOpen) {
	    // Opening the menu stops the music; choosing save or continue starts it again.
	    if (RpgMidlet.soundOn && !musicStopped) {
		RpgMidlet.menuCanvas.stopMusic();
	    }
	    // The menu box is at 58, 50 and is 60 wide. Rows sit 20 pixels apart from y = 57, and the
	    // selected row is drawn in red.
	    drawFrame(g, 58, 50, 60, 110);
	    g.setClip(0, 0, 176, 208);
	    g.setColor(0xffffff);
	    g.setFont(MenuCanvas.font);
	    for (int i = 0; i < menuItems.length; i++) {
	      if (menuCursor == i) {
		g.setColor(0xff0000);
	      }
	      g.drawString(menuItems[i], 68, 57 + i * 20, Graphics.TOP | Graphics.LEFT);
	      g.setColor(0xffffff);
	    }
        }
        break;

      case 2:
        // Redrawn every frame until a key sets state back to returnState.
        showPopup(popupText, 1);
        break;

      case 3:
        battleScreen.paintBattle(g);
        break;

      case 4:
        drawStatusScreen();
        break;

      case 5:
        inventoryScreen.paintInventory(g);
        break;

      case 6:
        inventoryScreen.paintShop(g);
        break;

      // Shows the black image; keyPressed restarts the game on any key in this state.
      case 51:
	if (fadeImage == null) {
	    fadeImage = loadImage("black");
	}
	g.drawImage(fadeImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	break;
    }
  }

  /**
   * Game loop. It moves the hero while a direction is held, asks for a repaint, and holds each
   * pass to at least 30 ms. It never ends. Movement happens only on the map with no dialog or menu
   * open.
   */
  public void run() {
    do  {
      frameStartTime = System.currentTimeMillis();
      if (state == 1 && !dialogOpen && !menuOpen) {
        // When several directions are held, left wins, then right, up and down.
        if (leftHeld) {
          direction = 3;
          movePlayer();
          updateWalkAnimation();
        } else if (rightHeld) {
          direction = 4;
          movePlayer();
          updateWalkAnimation();
        } else if (upHeld) {
          direction = 1;
          movePlayer();
          updateWalkAnimation();
        } else if (downHeld) {
          direction = 2;
          movePlayer();
          updateWalkAnimation();
        } else {
          switch (direction) {
          case 1:
            walkFrame = 0;
            break;

          case 2:
            walkFrame = 3;
            break;

          case 3:
            walkFrame = 6;
            break;

          case 4:
            walkFrame = 9;
            break;
          }
        }
      }
      repaint();
      // If a pass took 12 ms the thread sleeps 18. A pass of 30 ms or more starts the next one at
      // once.
      frameStartTime = System.currentTimeMillis() - frameStartTime;
      if (frameStartTime < 30L) {
        sleepMillis(30 - (int) frameStartTime);
      }
    } while (true);
  }

  /**
   * An interrupted sleep is printed, and that frame simply runs early.
   */
  private static void sleepMillis(int ms) {
    try {
      Thread.sleep(ms);
    } catch (Exception e) {
      System.out.println("sleep Thread is Error.");
    }
  }

  /**
   * Reads /res/map<n>.map: a width byte, a height byte, then three width * height byte layers in
   * row-major order, holding the drawn tiles, the second layer and the event codes. The event
   * layer is transposed into collisionMap[x][y], so with width 30 the byte at index 63 becomes
   * collisionMap[3][2]. It is synchronized with drawMap, so a paint never draws from layers that
   * are being replaced. It ends with setupMapNpcs, which needs the new event layer.
   */
  private synchronized void loadMap(int mapNumber) throws IOException {
    // Set first, so that a paint in the meantime shows the loading screen.
    loadingMap = true;
    mapId = (byte) mapNumber;
    DataInputStream stream =
        new DataInputStream(getClass().getResourceAsStream((new StringBuffer())
	    .append("/res/map").append(mapNumber).append(".map").toString()));
    mapWidth = stream.readByte();
    mapHeight = stream.readByte();

    if (mapTiles != null)
	mapTiles = null;
    if (collisionTiles != null)
	collisionTiles = null;
    if (collisionMap != null)
	collisionMap = null;
    mapTiles = new byte[mapWidth * mapHeight];
    collisionTiles = new byte[mapWidth * mapHeight];
    collisionMap = new byte[mapWidth][mapHeight];

    byte combinedTiles[] = new byte[mapWidth * mapHeight];
    stream.read(mapTiles, 0, mapTiles.length);
    stream.read(collisionTiles, 0, collisionTiles.length);
    stream.read(combinedTiles, 0, combinedTiles.length);

    for (int x = 0; x < mapWidth; x++) {
      for (int y = 0; y < mapHeight; y++) {
        collisionMap[x][y] = combinedTiles[x + y * mapWidth];
      }
    }

    stream.close();
    setupMapNpcs();
    loadingMap = false;
  }

  /**
   * Centers the camera on the hero and clamps it to the map. It then draws only the tiles near the
   * screen, followed by the NPCs and the hero.
   */
  private synchronized void drawMap(Graphics g) {
    // 88 is half the 176-pixel width and 100 is close to half the 208-pixel height. The camera is
    // then held between 0 and the map size minus the screen size. On a 480-pixel-wide map, a hero
    // at x = 400 gives 312, which is clamped to 304.
    cameraX = playerX - 88;
    cameraX = cameraX < 0 ? 0 : cameraX;
    cameraY = playerY - 100;
    cameraY = cameraY < 0 ? 0 : cameraY;
    if (cameraX > mapWidth * 16 - 176)
      cameraX = mapWidth * 16 - 176;
    if (cameraY > mapHeight * 16 - 208)
      cameraY = mapHeight * 16 - 208;

    // One spare tile is kept on each side: 11 columns by 13 rows fill the screen, so 13 by 15 are
    // drawn, cut back to the map's edges.
    viewStartX = cameraX / 16 - 1;
    viewStartY = cameraY / 16 - 1;
    viewEndX = viewStartX + 13;
    viewEndY = viewStartY + 15;
    viewStartX = viewStartX < 0 ? 0 : viewStartX;
    viewStartY = viewStartY < 0 ? 0 : viewStartY;
    viewEndX = viewEndX > mapWidth ? mapWidth : viewEndX;
    viewEndY = viewEndY > mapHeight ? mapHeight : viewEndY;

    // offsetX is how far the camera lies past the first drawn tile. With cameraX = 100, viewStartX
    // is 5 and offsetX is 20, so after the translate tile 5 lands at screen x = -20 and tile 6 at
    // -4.
    offsetX = cameraX - viewStartX * 16;
    offsetY = cameraY - viewStartY * 16;

    // Tiles are drawn at xi * 16 in this shifted space.
    g.translate(-offsetX, -offsetY);

    for (int x = viewStartX, xi = 0; x < viewEndX; x++, xi++) {
      for (int y = viewStartY, yi = 0; y < viewEndY; y++, yi++) {
        tileValue = mapTiles[x + y * mapWidth];
        if (tileValue != 0) {
          g.drawImage(tileImages[tileValue - 1], xi << 4, yi << 4, Graphics.TOP | Graphics.LEFT);
        }
      }
    }

    // NPCs and the hero receive the offsets so they can cancel the translate in their own screen
    // coordinates.
    drawNpcs(g, offsetX, offsetY);
    drawHero(g, offsetX, offsetY);
    // Undoes the translate, so the dialog and menu drawn afterwards use screen coordinates.
    g.translate(offsetX, offsetY);
  }

  /**
   * An NPC is drawn only if its 20 by 24 sprite, placed at its tile's pixel position, overlaps the
   * screen. The clip is set to the sprite box, and the whole npcImage strip is drawn shifted left
   * by frame * 20, so only that frame shows. Adding offsetX and offsetY cancels the translate that
   * drawMap applied.
   */
  private void drawNpcs(Graphics g, int offsetX, int offsetY) {
    if (npcPlacements == null)
      return;

    for (int i = 0; i < npcPlacements.length; i++) {
      if ((npcPlacements[i][0] << 4) + 20 > cameraX && npcPlacements[i][0] << 4 < cameraX + 176 && (npcPlacements[i][1] << 4) + 24 > cameraY && npcPlacements[i][1] << 4 < cameraY + 208) {
	g.setClip((npcPlacements[i][0] << 4) - cameraX + offsetX, (npcPlacements[i][1] << 4) - cameraY + offsetY, 20, 24);
	g.drawImage(npcImage, (npcPlacements[i][0] << 4) - npcPlacements[i][2] * 20 - cameraX + offsetX, (npcPlacements[i][1] << 4) - cameraY + offsetY, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Loads /res/<name>.png. If that fails, it prints the error and returns null.
   */
  public static Image loadImage(String name) {
    Image img = null;
    try {
      img = Image.createImage((new StringBuffer()).append("/res/").append(name).append(".png").toString());
    } catch (Exception e) {
      System.out.println((new StringBuffer()).append("load Image Error. names:").append(name).toString());
      System.out.println(e);
    }
    return img;
  }

  /**
   * Draws the full status page through currentGraphics, so it works only inside paint. Weapon and
   * armor ids 0 to 4 map to names, and any other id leaves the name blank. The same StringBuffer
   * is emptied between the two lookups.
   */
  private void drawStatusScreen() {
    StringBuffer equipmentName;
    currentGraphics.setColor(0);
    currentGraphics.setClip(0, 0, 176, 208);
    currentGraphics.fillRect(0, 0, 176, 208);

    equipmentName = new StringBuffer();
    drawFrame(currentGraphics, 0, 0, 176, 208);
    currentGraphics.setColor(0);
    currentGraphics.setClip(0, 0, 176, 208);
    currentGraphics.setFont(MenuCanvas.font);
    currentGraphics.setColor(0xffffff);
    currentGraphics.drawString("\u4e3b\u89d2: \u5361\u7279", 3, 40, Graphics.TOP | Graphics.LEFT);
    currentGraphics.drawString((new StringBuffer())
    .append("\u7b49\u7ea7: ").append(level).toString(), 90, 40, Graphics.TOP | Graphics.LEFT);
    currentGraphics.drawString((new StringBuffer())
    .append("\u8840\u91cf: ").append(hp).append("/").append(maxHp).toString(), 3, 70, Graphics.TOP | Graphics.LEFT);
    currentGraphics.drawString((new StringBuffer())
    .append("\u9b54\u529b: ").append(mp).append("/").append(maxMp).toString(), 90, 70, Graphics.TOP | Graphics.LEFT);
    currentGraphics.drawString((new StringBuffer())
    .append("\u7ecf\u9a8c: ").append(experience).append("/").append(experienceNeeded).toString(), 3, 100, Graphics.TOP | Graphics.LEFT);
    currentGraphics.drawString((new StringBuffer())
    .append("\u91d1\u94b1: ").append(gold).toString(), 90, 100, Graphics.TOP | Graphics.LEFT);
    switch (weaponId) {
    case 0:
      equipmentName.append("\u65e0");
      break;

    case 1:
      equipmentName.append("\u6843\u6728\u5251");
      break;

    case 2:
      equipmentName.append("\u5bd2\u94c1\u5251");
      break;

    case 3:
      equipmentName.append("\u706d\u9b54\u5251");
      break;

    case 4:
      equipmentName.append("\u8bdb\u795e\u5251");
      break;
    }
    currentGraphics.drawString((new StringBuffer())
    .append("\u6b66\u5668: ").append(equipmentName.toString()).toString(), 3, 130, Graphics.TOP | Graphics.LEFT);
    equipmentName.delete(0, equipmentName.length());
    switch (armorId) {
    case 0:
      equipmentName.append("\u65e0");
      break;

    case 1:
      equipmentName.append("\u9526\u7eeb\u8863");
      break;

    case 2:
      equipmentName.append("\u9752\u4e91\u888d");
      break;

    case 3:
      equipmentName.append("\u9f99\u78f7\u886b");
      break;

    case 4:
      equipmentName.append("\u7d2b\u91d1\u7532");
      break;
    }
    currentGraphics.drawString((new StringBuffer())
    .append("\u88c5\u5907: ").append(equipmentName.toString()).toString(), 90, 130, Graphics.TOP | Graphics.LEFT);
    currentGraphics.drawString((new StringBuffer())
    .append("\u653b\u51fb\u529b: ").append(attack).toString(), 3, 160, Graphics.TOP | Graphics.LEFT);
    currentGraphics.drawString((new StringBuffer())
    .append("\u9632\u5fa1\u529b: ").append(defense).toString(), 90, 160, Graphics.TOP | Graphics.LEFT);
    // buttonLabels[0] is drawn at the bottom-left corner.
    currentGraphics.drawString(ItemScreen.buttonLabels[0], 3, 190, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Raw codes -6 and -7, the left and right soft keys, are checked before getGameAction.
   */
  public void keyPressed(int keyCode) {
    // During battle states 2, 4 and 5, each accepted key resets keyCooldown. After one key, the
    // next is ignored until paint has counted more than 10 frames.
    if (battleScreen != null && (battleScreen.state == 4 || battleScreen.state == 5 || battleScreen.state == 2)) {
	if (keyCooldown > 10L) {
	    keyCooldown = 0L;
	} else {
	    return;
	}
    }

    // On the black screen any key restarts the game; the music is stopped first when sound is on.
    if (state == 51) {
	if (RpgMidlet.soundOn) {
	    RpgMidlet.menuCanvas.stopMusic();
	}
        RpgMidlet.restartGame();
	return;
    }

    if (keyCode == -6) {
	// The soft key first closes an item popup, returning to returnState.
	if (state == 2) {
	    state = returnState;
	    return;
	}
	// Set even when the menu is closed. If the hero touches an NPC tile while the key is held,
	// that NPC's conversation starts.
	actionPressed = true;
	// Outside the map, or while a dialog is shown, the key only sets actionPressed, which turns
	// the page. On the status screen it instead returns to the map with the menu still open.
	if (state != 1 || dialogOpen) {
	    if (state == 4) {
		dialogOpen = false;
		menuOpen = true;
		state = 1;
	    }
	    return;
	}
	// The first press opens the menu at row 0; the next press acts on the selected row.
	if (!menuOpen) {
	    menuOpen = true;
	    menuCursor = 0;
	    return;
	}
	switch (menuCursor) {
	case 0:
	    state = 4;
	    break;
	case 1:
	    state = 5;
	    // The key that opens the inventory is not also its first use of an item.
	    actionPressed = false;
	    break;
	case 2:
	    saveGame();
	    menuCursor = 0;
	    menuOpen = false;
	    if (RpgMidlet.soundOn) {
		RpgMidlet.menuCanvas.startMusic();
	    }
	    return;
	case 3:
	    menuCursor = 0;
	    if (RpgMidlet.soundOn) {
		RpgMidlet.menuCanvas.startMusic();
	    }
	    menuOpen = false;
	    return;
	case 4:
	    RpgMidlet.restartGame();
	    return;
	}
    } else if (keyCode == -7) {
	cancelPressed = true;
    } else {
	// Direction keys only set held flags, which the game loop reads. UP and DOWN also move the
	// menu cursor, wrapping from 0 up to 4 and from 4 down to 0.
	switch (getGameAction(keyCode)) {
	case UP:
	    upHeld = true;
	    if (menuOpen && state == 1) {
		menuCursor--;
		menuCursor = menuCursor < 0 ? 4 : menuCursor;
	    }
	    break;

	case LEFT:
	    leftHeld = true;
	    break;

	case RIGHT:
	    rightHeld = true;
	    break;

	case DOWN:
	    downHeld = true;
	    if (menuOpen && state == 1) {
		menuCursor++;
		menuCursor = menuCursor > 4 ? 0 : menuCursor;
	    }
	    break;

	case FIRE:
	    // menuOpen stays set under the status screen and the inventory, where these keys are
	    // theirs and not the menu's.
	    if (menuOpen && state == 1)
		switch (menuCursor) {
		case 0:
		    state = 4;
		    break;

		case 1:
		    state = 5;
		    return;

		case 2:
		    saveGame();
		    menuCursor = 0;
		    menuOpen = false;
		    if (RpgMidlet.soundOn) {
			RpgMidlet.menuCanvas.startMusic();
		    }
		    break;

		case 3:
		    menuCursor = 0;
		    if (RpgMidlet.soundOn) {
			RpgMidlet.menuCanvas.startMusic();
		    }
		    menuOpen = false;
		    break;

		case 4:
		    RpgMidlet.restartGame();
		    break;
		}

	    // FIRE also closes a popup.
	    if (state == 2) {
		state = returnState;
		return;
	    }

	    // It then acts on the tile under the hero's top-center point. With the hero at 240, 208
	    // that is tile 15, 13, and a nonzero event code there starts its conversation.
	    actionPressed = true;
	    if (state == 1 && !dialogOpen) {
	      triggerEvent(getTile((playerX + 10) / 16, playerY / 16, 3));
	    }
	    break;
	}
      }
  }

  /**
   * Clears the flag that each key set. Releasing FIRE or the soft key also drops an actionPressed
   * that nothing used.
   */
  public void keyReleased(int keyCode) {
    if (keyCode == -6) {
       actionPressed = false;
       return;
    }

    if (keyCode == -7) {
        cancelPressed = false;
	return;
    }

      switch (getGameAction(keyCode)) {
      case UP:
        upHeld = false;
        break;

      case LEFT:
        leftHeld = false;
        break;

      case RIGHT:
        rightHeld = false;
        break;

      case DOWN:
        downHeld = false;
        break;

      case FIRE:
        actionPressed = false;
        break;
      }
  }

  /**
   * Clips to the 20 by 24 hero box and draws the heroImage strip shifted left by walkFrame * 20,
   * so walkFrame 4 shows the strip's pixels 80 to 99.
   */
  private void drawHero(Graphics g, int offsetX, int offsetY) {
    g.setClip(playerX - cameraX + offsetX, playerY - cameraY + offsetY, 20, 24);
    g.drawImage(heroImage, playerX - cameraX - walkFrame * 20 + offsetX, playerY - cameraY + offsetY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * walkFrame rises by one on every second call and is then kept inside the facing's three-frame
   * group. Walking down, frame 5 goes to 6 and wraps to 3. A frame left over from another
   * direction is pulled up to 3.
   */
  private void updateWalkAnimation() {
      frameTick++;
      if (frameTick > 1) {
          walkFrame++;
	  frameTick = 0;
      }

      switch (direction) {
      case 1:
	  if (upHeld && walkFrame > 2) {
            walkFrame = 0;
	  }
	  break;

      case 2:
	if (downHeld) {
          if (walkFrame > 5) {
            walkFrame = 3;
	  }
	  if (walkFrame < 3) {
            walkFrame = 3;
	  }
        }
	break;

      case 3:
        if (leftHeld) {
	  if (walkFrame > 8) {
            walkFrame = 6;
	  }
	  if (walkFrame < 6) {
            walkFrame = 6;
	  }
        }
	break;

      case 4:
	if (rightHeld) {
          if (walkFrame > 11) {
            walkFrame = 9;
	  }
	  if (walkFrame < 9) {
            walkFrame = 9;
	  }
        }
	break;
      }
  }

  /**
   * Moves the hero 5 pixels in the facing direction if the event code under a probe point is 0.
   * Otherwise that code goes to triggerEvent, which starts walk-on events at once and starts NPC
   * conversations only while actionPressed is set. The probe uses the hero's current position, so
   * the hero stops once the probe point has entered a nonzero tile. Afterwards the position may be
   * snapped to the tile grid where both the second layer and the event layer are nonzero.
   */
  private void movePlayer() {
    switch (direction) {
    case 1:
      // Moving up probes the hero's top-center point. Because + binds tighter than >>, with
      // playerX = 245 this is tile (255 >> 4) = 15.
      tileX = playerX + 10 >> 4;
      tileY = playerY >> 4;
      if (getTile(tileX, tileY, 3) == 0) {
        playerY -= 5;
      } else {
        triggerEvent(getTile(tileX, tileY, 3));
      }
      // If the tile under the hero's left edge, or under its right edge at x + 20, is nonzero in
      // both layers, x snaps to the column that holds the hero's center. playerX 245 becomes 255
      // >> 4 << 4 = 240.
      tileX = playerX >> 4;
      if (getTile(tileX + tileY * mapWidth, 0, 2) != 0 && getTile(tileX, tileY, 3) != 0) {
        playerX = playerX + 10 >> 4 << 4;
      }
      tileX = playerX + 20 >> 4;
      if (getTile(tileX + tileY * mapWidth, 0, 2) != 0 && getTile(tileX, tileY, 3) != 0) {
        playerX = playerX + 10 >> 4 << 4;
      }
      break;

    case 2:
      // Moving down probes the point just below the 24-pixel-tall sprite, at its horizontal
      // center.
      tileX = playerX + 10 >> 4;
      tileY = playerY + 24 >> 4;
      if (getTile(tileX, tileY, 3) == 0) {
        playerY += 5;
      } else {
        triggerEvent(getTile(tileX, tileY, 3));
      }
      tileX = playerX >> 4;
      if (getTile(tileX + tileY * mapWidth, 0, 2) != 0 && getTile(tileX, tileY, 3) != 0) {
	playerX = playerX + 10 >> 4 << 4;
      }
      tileX = playerX + 20 >> 4;
      if (getTile(tileX + tileY * mapWidth, 0, 2) != 0 && getTile(tileX, tileY, 3) != 0) {
        playerX = playerX + 10 >> 4 << 4;
      }
      break;

    case 3:
      // Moving left or right probes the column beside the hero's center column, at the row 20
      // pixels below the hero's top.
      tileX = (playerX + 10 >> 4) - 1;
      tileY = playerY + 20 >> 4;
      if (getTile(tileX, tileY, 3) == 0) {
        playerX -= 5;
      } else {
        triggerEvent(getTile(tileX, tileY, 3));
      }
      // If the center tile of the hero's top row is nonzero in both layers, y is pushed down to
      // the start of the next row. playerY 203 becomes (12 + 1) << 4 = 208.
      tileY = playerY >> 4;
      tileX = playerX + 10 >> 4;
      if (getTile(tileX + tileY * mapWidth, 0, 2) != 0 && getTile(tileX, tileY, 3) != 0) {
	playerY = (playerY >> 4) + 1 << 4;
      }
      break;

    case 4:
      tileX = (playerX + 10 >> 4) + 1;
      tileY = playerY + 20 >> 4;
      if (getTile(tileX, tileY, 3) == 0) {
        playerX += 5;
      } else {
        triggerEvent(getTile(tileX, tileY, 3));
      }
      tileY = playerY >> 4;
      tileX = playerX + 10 >> 4;
      if (getTile(tileX + tileY * mapWidth, 0, 2) != 0 && getTile(tileX, tileY, 3) != 0) {
        playerY = (playerY >> 4) + 1 << 4;
      }
      break;
    }
  }

  /**
   * Layers 1 and 2 take a row-major index in x and ignore y; layer 3 takes tile x and tile y.
   * Indexes past the end are clamped to the last element, so a probe beyond the right or bottom
   * edge reads the border. An unknown layer gives -1.
   */
  private byte getTile(int x, int y, int layer) {
    switch (layer) {
      case 1:
        x = x > mapTiles.length - 1 ? mapTiles.length - 1 : x;
        return mapTiles[x];

      case 2:
        x = x > collisionTiles.length - 1 ? collisionTiles.length - 1 : x;
        return collisionTiles[x];

      case 3:
        x = x > collisionMap.length - 1 ? collisionMap.length - 1 : x;
        y = y > collisionMap[x].length - 1 ? collisionMap[x].length - 1 : y;
        // Code 42 counts as -1 until unlockedPassage is set. Because -1 is nonzero the tile still
        // blocks, but triggerEvent has no case for it.
        if (collisionMap[x][y] == 42) {
          if (unlockedPassage) {
	    return collisionMap[x][y];
          } else {
            return -1;
          }
        }
        return collisionMap[x][y];
    }
    return -1;
  }

  /**
   * Draws a two-pixel pink border as two nested one-pixel rectangles inside x, y, width and
   * height. It leaves the clip set to that box, which is why callers reset the clip afterwards.
   */
  public static void drawFrame(Graphics g, int x, int y, int width, int height) {
    g.setColor(0xf25081);
    g.setClip(x, y, width, height);

    g.drawLine(x, y, x + width, y);
    g.drawLine(x, y, x, y + height);
    g.drawLine(x + width - 1, y, x + width - 1, y + height);
    g.drawLine(x, y + height - 1, x + width, y + height - 1);
    g.drawLine(x + 1, y + 1, x + width - 1, y + 1);
    g.drawLine(x + 1, y + 1, x + 1, y + height - 1);
    g.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 2);
    g.drawLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
  }

  /**
   * Draws a one-line message box over the current screen and switches to state 2, keeping top as
   * the state to return to. triggerEvent calls it when it gives a reward. paint then calls it
   * again each frame with popupText, until the soft key or FIRE restores returnState.
   */
  private void showPopup(String text, int top) {
    state = 2;
    popupText = text;

    currentGraphics.setClip(0, 0, 176, 208);
    currentGraphics.setColor(73, 143, 214);
    currentGraphics.fillRect(52, 82, 86, 25);

    drawFrame(currentGraphics, 50, 80, 90, 30);
    currentGraphics.setFont(MenuCanvas.font);
    currentGraphics.setClip(0, 0, 176, 208);
    currentGraphics.setColor(0xffffff);
    currentGraphics.drawString(text, 57, 85, Graphics.TOP | Graphics.LEFT);

    returnState = (byte) top;
  }

  /**
   * Acts on an event code from the tile being touched or faced. With actionPressed set, it clears
   * the flag, handles only the conversation and shop codes 9, 10, 12, 21 and 24, and then returns,
   * so walk-on codes are skipped for that call. Without the flag, only the walk-on codes 13, 17
   * and 21, the warps 40 to 44 and the encounters 80 to 83 react.
   */
  private void triggerEvent(int event) {
    // NPC conversations and the shop only react to the action key
    if (actionPressed) {
      actionPressed = false;
      switch (event) {
      // The first and second talks are skipped while the menu is open; the reward and thank-you
      // talks are not.
      case 9:
        switch (questFlags[0][0]) {
        case 0:
          if (!menuOpen) {
            setDialog((new StringBuffer())
              .append("~\u9ea6\u514b:\u522b\u542c\u6211\u8001\u7238\u80e1\u626f~")
                .append("\u4ed6\u6bcf\u6b21\u542c\u5230\u9b54\u65cf\u6765\u4e86~")
                  .append("\u5c31\u5bb3\u6015\u7684\u7f29\u5230\u5e8a\u5e95\u4e0b~")
                    .append("\u6211\u9ea6\u514b\u53ef\u4e0d\u4f1a\u53d8\u6210\u4ed6~")
                      .append("\u90a3\u6837\u7684\u80c6\u5c0f\u9b3c\u5462~")
                        .append("\u6211\u8981\u6210\u4e3a\u62ef\u6551\u5168\u4eba\u7c7b~")
                          .append("\u7684\u5927\u82f1\u96c4\uff01\u600e\u4e48\u6837?~")
                            .append("\u62dc\u6211\u505a\u5927\u54e5\u5427,\u6211\u7f69\u4f60\uff01~")
                              .append("\u5361\u7279:\u54c7......~")
                                .append("\u9b54\u65cf\u6765\u4e86!!!!\uff01~")
                                  .append("\u5927\u5bb6\u5feb\u9003\u554a......~")
                                    .append("\u9ea6\u514b:\u545c\u545c\u545c\u545c.....~")
                                      .append("\u7238\u7238\u6551\u6211\u554a!!~")
                                        .append("\u6211\u5bb3\u6015.....~")
                                          .append("\u5361\u7279:\u9760!\u8fd8\u8bf4\u5f53\u82f1\u96c4\u5462~")
                                            .append("\u5c31\u5dee\u6ca1\u5c3f\u88e4\u5b50\u4e86\u554a~")
                                              .append("\u54c8\u54c8\u54c8\u2026\u2026~")
                                                .append("\u9ea6\u514b:\u4f60\u2026\u2026\u4f60\u6562\u9a97\u6211\uff01~")
                                                  .append("\u770b\u6211\u600e\u4e48\u6559\u8bad\u4f60\uff01~")
                                                    .toString());
            questFlags[0][0] = 1;
          }
          break;

        case 1:
          if (!menuOpen) {
            setDialog((new StringBuffer())
              .append("~\u9ea6\u514b:\u4f60\u2026\u2026\u4f60\u6562\u9a97\u6211\uff01~")
                .append("\u770b\u6211\u600e\u4e48\u6559\u8bad\u4f60\uff01~")
                  .toString());
          }
          break;

        // The dialog is set before the popup, so it appears once the popup closes. Setting the
        // counter to 3 means the three potions are given only once.
        case 2:
          setDialog((new StringBuffer())
            .append("~\u554a!\u8fd9\u5c31\u662f\u6211\u4e22\u7684,~")
              .append("\u8c22\u8c22\u4f60.\u9001\u4f60\u51e0\u74f6~\u7ea2\u836f\u6c34.~")
                .toString());
          questFlags[0][0] = 3;
          showPopup("\u5f97\u5230\u7ea2\u836f\u6c34", 1);
          inventoryScreen.potions[0][0] += 3;
          break;

        case 3:
          setDialog((new StringBuffer())
            .append("~\u8c22\u8c22\u4f60!~\u8c22\u8c22\u4f60!~")
              .toString());
          break;
        }
        break;

      case 10:
        switch (questFlags[1][0]) {
        case 0:
          if (!menuOpen) {
            setDialog((new StringBuffer())
              .append("~\u5361\u7279:\u8001\u5934\u513f,~")
                .append("\u4f60\u662f\u8389\u4e9a\u7684\u7237\u7237\u5417?~")
                  .append("\u6211\u6765\u6551\u4f60\u4e86!~")
                    .append("\u6751\u957f:\u82f1\u2026\u82f1\u96c4?\u4e0d\u5bf9\u554a?~")
                      .append("\u600e\u4e48\u662f\u4e2a\u5c0f\u9b3c~")
                        .append("\u5361\u7279:\u55ef?\u522b\u7f57\u55e6\u5566...~")
                          .append("\u5feb\u56de\u6751\u5e84\u53bb\u5427,~")
                            .append("\u8389\u4e9a\u5728\u7b49\u4f60\u5462~")
                              .append("\u6751\u957f:\u7b49\u7b49\u2026\u2026\u82f1\u96c4,~")
                                .append("\u8bf7\u4f60\u542c\u8001\u673d\u4e00\u8a00.~")
                                  .append("\u524d\u4e9b\u65e5\u5b50\u9b54\u65cf\u4fb5\u5360\u4e86~")
                                    .append("\u6751\u5b50\u9644\u8fd1\u7684\u795e\u5e99,~")
                                      .append("\u8fd9\u795e\u5e99\u5173\u7cfb\u7740\u4f11\u65af\u5927~")
                                        .append("\u9646\u7684\u5174\u8870,~")
                                          .append("\u4f60\u4e00\u5b9a\u8981\u628a\u9b54\u65cf\u4ece\u795e~")
                                            .append("\u5e99\u8d76\u51fa\u53bb!~")
                                              .append("\u5361\u7279:\u5582!\u5582!\u4f60\u8ba4\u9519\u4eba\u4e86\u5427~")
                                                .append("\u6211\u53ea\u662f\u4e2a\u8fc7\u8def\u7684~")
                                                  .append("\u770b\u4f60\u5b59\u5973\u53ef\u601c\u624d\u51fa\u624b~")
                                                    .append("\u5e2e\u4e86\u4f60\u554a!~")
                                                      .append("\u6751\u957f:\u5929\u554a\uff01~")
                                                        .append("\u4f60\u600e\u4e48\u8fd9\u4e48\u72e0\u5fc3\u554a!~")
                                                          .append("\u96be\u9053\u4f11\u65af\u5927\u9646\u6ce8\u5b9a\u8981\u846c~")
                                                            .append("\u9001\u5728\u51f6\u6b8b\u7684\u9b54\u65cf\u624b\u91cc\u5417~")
                                                              .append("\u6211\u8eab\u4e3a\u4e00\u6751\u4e4b\u957f\u6ca1\u80fd~")
                                                                .append("\u5c3d\u5230\u5b88\u62a4\u795e\u5e99\u7684\u8d23\u4efb~")
                                                                  .append("\u5c31\u8ba9\u6211\u4ee5\u6b7b\u8c22\u7f6a\u5427~")
                                                                    .append("\u5361\u7279:\u884c\u5566,\u884c\u5566...~")
                                                                      .append("\u6211\u7b54\u5e94\u8fd8\u4e0d\u884c\u4e48!~")
                                                                        .append(" \u6211\u5148\u628a\u4f60\u9001\u56de\u6751\u5b50\u53bb~")
                                                                          .append("\u795e\u5e99\u662f\u5427?\u6211\u4e00\u4f1a\u513f\u5c31\u53bb~")
                                                                            .append("\u628a\u9b54\u65cf\u8d76\u51fa\u795e\u5e99\u53bb!~")
                                                                              .toString());
            // This talk starts the quest and sets row 2 to 1, which arms the reward of event 24.
            // questStage 5 becomes 6 when the dialog closes, and the next paint then fires warp
            // 40. That reloads map 1, so setupMapNpcs adds the NPC tied to questStarted.
            questStarted = true;
            questFlags[1][0] = 1;
            questFlags[2][0] = 1;
            questStage = 5;
          }
          break;

        case 1:
          if (!menuOpen) {
            setDialog((new StringBuffer())
              .append("~\u771f\u662f\u82f1\u96c4\u554a\uff01~")
                .append("\u4f11\u65af\u5927\u9646\u7684\u5b89\u5371\u9760\u4f60\u4e86!~")
                  .toString());
          }
          break;

        case 2:
          setDialog((new StringBuffer())
            .append("~\u54c7!\u5389\u5bb3.\u7adf\u7136\u80fd\u4ece~")
              .append("\u50f5\u5c38\u738b\u624b\u4e2d\u62a2\u6765\u4e1c~")
                .append("\u897f,\u6211\u5bf9\u4f60\u7684\u666f\u6155~")
                  .append("\u72b9\u5982...~~~")
                    .append("\u51cc\u950b:\u597d\u4e86\u597d\u4e86.~")
                      .append("\u6ca1\u4e8b\u6211\u8d70\u4e86.~~")
                        .append("\u6162,\u6211\u53ef\u662f\u6709\u6069\u5fc5~")
                          .append("\u62a5\u7684.\u8fd9\u4ef6\u4e1c\u897f\u62ff~")
                            .append("\u597d.\u5f53\u662f\u6211\u7684\u916c\u8c22.~")
                              .append("\u51cc\u950b:\u90a3\u6211\u4e0d\u5ba2\u6c14~")
                                .append("\u4e86,\u5148\u8d70\u4e86.~")
                                  .toString());
          questFlags[1][0] = 3;
          showPopup("\u5f97\u5230\u62a4\u7532", 1);
          inventoryScreen.armors[3][0]++;
          break;

        case 3:
          setDialog((new StringBuffer())
            .append("~\u82f1\u96c4\u8d70\u597d!~\u82f1\u96c4\u8d70\u597d!~")
              .toString());
          break;
        }
        break;

      case 12:
        switch (questFlags[3][0]) {
        case 0:
          if (!menuOpen) {
            setDialog((new StringBuffer())
              .append("~\u5361\u7279:\u8fd9\u4e0d\u662f\u5356\u88c5\u5907\u7684~")
                .append("\u5c0f\u9b3c\u5417?\u600e\u4e48\u4f1a\u5728\u8fd9\u91cc?~")
                  .append("\u5c0f\u9b3c:\u4f60\u4e00\u5b9a\u662f\u8bef\u4f1a\u4e86~")
                    .append("\u6211\u548c\u4ed6\u662f\u53cc\u80de\u80ce~ ")
                      .append("\u6751\u5b50\u91cc\u7684\u662f\u6211\u7684\u5f1f\u5f1f~")
                        .append("\u5361\u7279:\u54e6...~")
                          .append("\u90a3\u4f60\u5728\u8fd9\u91cc\u505a\u4ec0\u4e48\u5462~ ")
                            .append("\u5f88\u5371\u9669\u554a!~")
                              .append("\u5c0f\u9b3c:\u6211\u5728\u6536\u96c6\u9b54\u65cf~")
                                .append("\u88c5\u5907\u788e\u7247\u554a~")
                                  .append("\u542c\u8bf4\u9b54\u65cf\u88c5\u5907~")
                                    .append("\u90fd\u6bd4\u4eba\u7c7b\u7684\u8981\u5389\u5bb3~")
                                      .append("\u6211\u60f3\u505a\u51e0\u4ef6\u51fa\u6765~")
                                        .append("\u5361\u7279:\u8fd9\u91cc\u592a\u5371\u9669\u4e86~")
                                          .append("\u4f60\u8fd8\u662f\u56de\u6751\u5e84\u53bb\u5427~")
                                            .append("\u6211\u4f1a\u5e2e\u4f60\u627e\u90a3\u4ec0\u4e48~")
                                              .append("\u788e\u7247\u7684!~")
                                                .append("\u5c0f\u9b3c:\u771f\u7684\u5417!!~")
                                                  .append("\u8c22\u8c22\u54e5\u54e5\u4e86!~")
                                                    .toString());
            questFlags[3][0] = 1;
          }
          break;

        case 1:
          if (!menuOpen) {
            setDialog((new StringBuffer())
              .append("~\u54e5\u54e5!~\u6211\u8981\u7684\u788e\u7247\u627e\u7684\u600e\u6837\u4e86?~")
                .toString());
          }
          break;

        case 2:
          setDialog((new StringBuffer())
            .append("~\u771f\u662f\u7f8e\u9152.\u8fd9\u91cc\u6709~")
              .append("\u4ef6\u5e9f\u7269,\u4f60\u62ff\u53bb\u597d\u4e86.~")
                .toString());
          questFlags[3][0] = 3;
          showPopup("\u5f97\u5230\u6b66\u5668", 1);
          inventoryScreen.weapons[3][0]++;
          break;

        case 3:
          setDialog((new StringBuffer())
            .append("~\u505a\u4f60\u8be5\u505a\u7684\u4e8b\u53bb,~")
              .append("\u8def\u8fd8\u5f88\u957f.~")
                .toString());
          break;
        }
        break;

      case 21:
	if (!menuOpen) {
	  // Facing the merchant with the action key opens the shop. Touching it without the key only
	  // shows the hint dialog of case 21 below.
	  state = 6;
	}
	break;

      case 24:
	if (!menuOpen) {
	  // The first talk happens only at the starting stage 4. It sets unlockedPassage, which lets
	  // code 42 tiles reach triggerEvent and start warp 42.
	  if (questStage == 4) {
            setDialog((new StringBuffer())
	      .append("~\u8389\u4e9a:\u7ea2\u5934\u53d1,\u9ed1\u62ab\u98ce!!!~")
		.append(" \u6211\u7ec8\u4e8e\u7b49\u5230\u4f60\u4e86!~")
		  .append("\u4f20\u8bf4\u4e2d\u7684\u82f1\u96c4!~")
		    .append("\u6c42\u6c42\u4f60\u6551\u6551\u6211\u7237\u7237\u5427!~")
		      .append("\u4ed6\u88ab\u9b54\u65cf\u6293\u5230\u6751\u5916\u7684~")
		        .append("\u68ee\u6797\u91cc\u4e86!!~")
		          .append("\u5361\u7279:\u554a!\u4f60\u8ba4\u9519\u4eba\u4e86\u2026\u2026~")
		            .append("\u6211\u53ea\u662f\u4e2a\u8def\u8fc7\u7684.~")
		              .append("\u79bb\u5bb6\u51fa\u8d70\u4e2d\u2026\u2026~")
		                .append("\u8389\u4e9a:\u4f60\u5728\u8003\u9a8c\u6211\u8010\u6027\u5417?~")
		                  .append("\u82f1\u96c4......~")
		                    .append("\u4e00\u5b9a\u8981\u6551\u6551\u6211\u7684\u7237\u7237\u554a~")
		                      .append("\u4ed6\u662f\u6211\u552f\u4e00\u7684\u4eb2\u4eba!~")
		                        .append("\u5361\u7279:\u2026\u2026\u53ef\u6211~")
		                          .append("\u771f\u7684\u4e0d\u662f\u4ec0\u4e48\u82f1\u96c4\u554a!~")
		                            .append("\u4f60\u627e\u522b\u4eba\u5427!~")
		                              .append("\u6211\u771f\u7684\u5e2e\u4e0d\u4e86\u4f60!~")
		                                .append("\u8389\u4e9a:\u545c\u545c\u545c\u545c\u545c....~")
		                                  .append("\u90a3\u600e\u4e48\u529e.....~")
		                                    .append("\u6211\u7237\u7237\u8981\u88ab\u9b54\u65cf\u5403\u4e86\u2026\u2026~")
		                                      .append("\u6211\u4ece\u5c0f\u6ca1\u6709\u7238\u7238\u5988\u5988~")
		                                        .append("\u662f\u7237\u7237\u628a\u6211\u62c9\u626f\u5927\u7684!~")
		                                          .append("\u5361\u7279:\u597d\u597d\u597d......~")
		                                            .append("\u4f60\u522b\u54ed\u4e86......~")
		                                              .append("\u6211\u53bb\u6551\u4ed6\u5c31\u662f\u4e86\uff01~")
		                                                .append("\u6211\u6700\u6015\u5973\u5b69\u5b50\u54ed\u9f3b\u5b50!~")
		                                                  .append("\u8389\u4e9a:\u662f\u771f\u7684\u5417?~")
		                                                    .append("\u8c22\u8c22\u4f60\u54e6\u5927\u82f1\u96c4!!~")
		                                                      .toString());
		unlockedPassage = true;
		return;
	  }
	  // Row 2 reaches 1 through event 10. The reward adds one weapon to slot 3 and moves the row
	  // to 2, so it is given once.
	  if (questFlags[2][0] == 1) {
            setDialog((new StringBuffer())
	      .append("~\u8389\u4e9a:\u5e05\u54e5\u54e5!!!!~")
		.append("\u8c22\u8c22\u4f60\u6551\u4e86\u7237\u7237\uff01~")
		  .append("\u6751\u5b50\u5916\u9762\u5f88\u5371\u9669,~")
		    .append("\u4f60\u53ef\u8981\u5c0f\u5fc3\u54e6!~")
		      .append("\u8fd9\u4e2a\u4e1c\u897f\u9001\u7ed9\u4f60,~")
		        .append("\u4f1a\u5bf9\u4f60\u6709\u5e2e\u52a9\u7684!~")
		          .append("\u5361\u7279:\u591a\u8c22\u4e86!~")
		            .append("\u6211\u4f1a\u56de\u6765\u770b\u4f60\u4eec\u7684~")
		              .toString());
	    showPopup("\u5f97\u5230\u6b66\u5668", 1);
	    inventoryScreen.weapons[3][0]++;
	    questFlags[2][0] = 2;
	    return;
	  }
	  if (questFlags[2][0] == 2) {
            setDialog((new StringBuffer())
	      .append("~\u8389\u4e9a:\u5e05\u54e5\u54e5!!!!~")
		.append("\u4f60\u56de\u6765\u4e86,\u597d\u60f3\u5ff5\u4f60\u554a\uff01~")
		  .toString());
	    return;
	  }
	}
      }
      return;
    }

    // Tiles that react when the player walks onto them
    switch (event) {
    // These dialogs open on every touch unless the menu is open.
    case 13:
      if (!menuOpen) {
        setDialog((new StringBuffer())
	  .append("~\u81ea\u4ece\u9b54\u65cf\u5165\u4fb5\u4f11\u65af\u5927\u9646~")
	    .append("\u4eba\u4eec\u7684\u751f\u6d3b\u8d8a\u6765\u8d8a\u8270\u96be~")
	      .append("\u90a3\u4e9b\u79bd\u517d\u4e0d\u5982\u7684\u5bb6\u4f19~")
		.append("\u4fb5\u5360\u6211\u4eec\u5bb6\u56ed\u63a0\u593a\u7cae\u98df~")
		  .append("\u8981\u662f\u6211\u518d\u5e74\u8f7b\u4e2a20\u5e74~")
		    .append("\u4e00\u5b9a\u53bb\u5f53\u4e2a\u5175\u6740\u9b54\u65cf!~")
		      .toString());
      }
      break;

    case 17:
      if (!menuOpen) {
        setDialog((new StringBuffer())
	  .append("~\u519c\u592b\uff1a\u53ef\u6076\u7684\u9b54\u65cf~")
	    .append("\u628a\u6211\u4eec\u7684\u8001\u6751\u957f\u7ed9~")
	      .append("\u6293\u5230\u706b\u7130\u4e4b\u5730\u53bb\u4e86~")
		.append("\u4e5f\u4e0d\u77e5\u9053\u4ed6\u8001\u4eba\u5bb6~")
		  .append("\u73b0\u5728\u600e\u6837\u4e86~")
		    .toString());
      }
      break;

    case 21:
      if (!menuOpen) {
        setDialog((new StringBuffer())
	  .append("~\u5c0f\u9b3c,\u4e70\u70b9\u88c5\u5907\u5427~")
	    .append("\u73b0\u5728\u5175\u8352\u9a6c\u4e71\u7684~")
	      .append("\u4f1a\u5bf9\u4f60\u6709\u5e2e\u52a9\u7684!~")
	        .append("\u63d0\u793a:'5'\u952e\u548cOK\u952e\u8fdb\u5165~")
		  .toString());
      }
      break;

    // Each warp reloads a map, places the hero at its entry pixel and sets previousMapId. The
    // warps after 40 then write encounter codes over chosen event tiles, replacing whatever the
    // file held there.
    case 40:
      // The map 1 entry at 240, 384 is tile 15, 24.
      playerX = 240;
      playerY = 384;
      try {
        loadMap(1);
        previousMapId = mapId;
      } catch (Exception e) {
        System.out.println(e);
      }
      break;

    case 41:
      // Coming from map 2, the hero enters map 3 at tile 24, 3; from any other map, at tile 14,
      // 27.
      if (previousMapId == 2) {
        playerX = 384;
        playerY = 48;
      } else {
        playerX = 224;
        playerY = 432;
      }

      try {
	loadMap(3);
	previousMapId = mapId;
	collisionMap[17][21] = 81;
	collisionMap[14][7] = 81;
	collisionMap[6][5] = 81;
	collisionMap[5][10] = 81;
	collisionMap[22][23] = 81;
	collisionMap[16][18] = 81;
	collisionMap[5][19] = 81;
	collisionMap[15][23] = 81;
	collisionMap[17][25] = 81;
	collisionMap[6][25] = 81;
	collisionMap[10][18] = 81;
      } catch (Exception e) {
	System.out.println(e);
      }

      break;

    case 42:
      if (previousMapId == 1) {
        playerX = 80;
        playerY = 64;
      } else {
        playerX = 48;
        playerY = 304;
      }
      try {
	loadMap(2);
	previousMapId = mapId;
	collisionMap[5][22] = 80;
	collisionMap[9][4] = 80;
	collisionMap[4][6] = 80;
	collisionMap[8][9] = 80;
	collisionMap[8][13] = 80;
	collisionMap[4][12] = 80;
	collisionMap[12][11] = 80;
	collisionMap[18][11] = 80;
	collisionMap[22][11] = 80;
	collisionMap[6][16] = 80;
	collisionMap[22][16] = 80;
	collisionMap[20][5] = 80;
	collisionMap[21][5] = 80;
	collisionMap[22][5] = 80;
	collisionMap[23][5] = 80;
	collisionMap[5][9] = 80;
	collisionMap[16][7] = 80;
	collisionMap[22][23] = 80;
	collisionMap[23][23] = 80;
	collisionMap[24][23] = 80;
	collisionMap[4][23] = 80;
	collisionMap[5][23] = 80;
	collisionMap[6][23] = 80;
	collisionMap[7][23] = 80;
	collisionMap[11][19] = 80;
	collisionMap[17][19] = 80;
	collisionMap[15][23] = 80;
      } catch (Exception pe) {
	System.out.println(pe);
      }
      break;

    case 43:
      if (previousMapId == 3) {
        playerX = 240;
        playerY = 64;
      } else {
        playerX = 176;
        playerY = 384;
      }
      try {
	loadMap(4);
	previousMapId = mapId;
	collisionMap[20][5] = 82;
	collisionMap[20][18] = 82;
	collisionMap[5][5] = 82;
	collisionMap[25][10] = 82;
	collisionMap[25][22] = 82;
	collisionMap[5][19] = 82;
	collisionMap[11][25] = 82;
      } catch (Exception pe) {
	System.out.println(pe);
      }
      break;

    case 44:
      playerX = 224;
      playerY = 32;
      try {
	loadMap(5);
	previousMapId = mapId;
	collisionMap[14][25] = 83;
      } catch (Exception pe) {
	System.out.println(pe);
      }
      break;

    // Encounter tiles switch to the battle screen with a random enemy set. nextInt() >>> 1 clears
    // the sign bit, so the remainder is never negative. Code 80 picks 0, 1 or 2, code 81 picks 3
    // or 4, code 82 picks 3, 4 or 5, and code 83 always starts 6.
    case 80:
      state = 3;
      battleScreen.frameCount = 0;
      randomRoll = (random.nextInt() >>> 1) % 3;
      if (randomRoll == 0)
      battleScreen.startBattle(0);
      if (randomRoll == 1)
      battleScreen.startBattle(1);
      if (randomRoll == 2)
      battleScreen.startBattle(2);
      break;

    case 81:
      state = 3;
      battleScreen.frameCount = 0;
      randomRoll = (random.nextInt() >>> 1) % 2;
      if (randomRoll == 0)
      battleScreen.startBattle(3);
      if (randomRoll == 1)
      battleScreen.startBattle(4);
      break;

    case 82:
      state = 3;
      battleScreen.frameCount = 0;
      randomRoll = (random.nextInt() >>> 1) % 3;
      if (randomRoll == 0)
      battleScreen.startBattle(3);
      if (randomRoll == 1)
      battleScreen.startBattle(4);
      if (randomRoll == 2)
      battleScreen.startBattle(5);
      break;

    case 83:
      state = 3;
      battleScreen.frameCount = 0;
      battleScreen.startBattle(6);
      break;
    }
  }

  // Dialog text is split into lines by '~'
  private void setDialog(String text) {
    dialogText = text;
    dialogPageCount = 0;
    dialogPage = 1;

    for (int i = 0; i < dialogText.length(); i++) {
      if (dialogText.charAt(i) == '~') {
        dialogPageCount++;
      }
    }

    dialogOpen = true;
  }

  /**
   * Draws the dialog box and up to three lines of the current page. An action press first turns
   * the page or closes the dialog.
   */
  private void drawDialog(Graphics g) {
    g.setFont(MenuCanvas.font);
    g.setColor(0xffffff);
    StringBuffer dialogLines = new StringBuffer();
    byte tildeCount = 0;

    g.setColor(0x2695d3);
    g.setClip(0, 0, 176, 208);
    g.fillRect(5, 148, 176 - 16, 208 - 150);
    drawFrame(g, 3, 145, 176 - 6, 208 - 148);
    g.setClip(0, 0, 176, 208);

    if (actionPressed) {
      actionPressed = false;
      // Pages move three lines at a time. A 20-line text has 21 tildes, so dialogPage goes 1, 4,
      // ..., 19, and the next press gives 22 and closes the dialog. A two-line text, with 3
      // tildes, closes on the first press.
      dialogPage += 3;
      if (dialogPage >= dialogPageCount) {
        dialogOpen = false;
        dialogPage = 1;
        // Stages 5, 11 and 17 become 6, 12 and 18 here, and paint turns those into warps.
        if (questStage == 1) {
          questStage = 2;
	} else
        if (questStage == 5) {
          questStage = 6;
	} else
        if (questStage == 11) {
          questStage = 12;
	} else
        if (questStage == 17) {
          questStage = 18;
	}
        return;
      }
    }

    g.setColor(0xffffff);
    // Counts tildes up to number dialogPage. It then prints each following segment, up to the next
    // '~', as a line at y = 148, 166 and 184, stopping after three lines.
    for (int i = 0; i < dialogText.length(); i++) {
      if (dialogText.charAt(i) == '~') {
        tildeCount++;
      }
      if (tildeCount != dialogPage) {
        continue;
      }
      tildeCount = 0;
      for (int j = i + 1; j < dialogText.length(); j++) {
        char c = dialogText.charAt(j);
        if (c != '~') {
          dialogLines.append(c);
        } else {
          g.drawString(dialogLines.toString(), 5, tildeCount * 18 + 148, Graphics.TOP | Graphics.LEFT);
          tildeCount++;
          dialogLines.delete(0, dialogLines.length());
          if (tildeCount >= 3) {
            dialogLines = null;
	    // Setting i to the length ends the outer loop as well.
	    i = dialogText.length();
            break;
          }
        }
      }
    }
  }

  /**
   * Record layout, 40 bytes: 0 level; 1-2 tile position; 3-5 experience, needed, gold; 6-7 attack,
   * defense; 8-11 hp, maxHp, mp, maxMp; 12-13 weapon, armor; 14-15 map, previous map; 16-19
   * weapons; 20-23 armors; 24-25 potions; 26-29 quest flags; 30 quest stage; 31 questStarted; 32
   * unlockedPassage; 33-39 the high bytes of the seven short values at 3-5 and 8-11.
   */
  private void saveGame() {
    byte record[] = new byte[40];

    try {
      RecordStore store = RecordStore.openRecordStore("ymGame", true);
      record[0] = level;
      // Only the tile is kept, so the hero reloads at the tile's corner: playerX 245 is saved as
      // 15 and loads as 240.
      record[1] = (byte) (playerX / 16);
      record[2] = (byte) (playerY / 16);
      // The short values keep their low byte here and their high byte at 33-39.
      record[3] = (byte) experience;
      record[4] = (byte) experienceNeeded;
      record[5] = (byte) gold;
      record[6] = attack;
      record[7] = defense;
      record[8] = (byte) hp;
      record[9] = (byte) maxHp;
      record[10] = (byte) mp;
      record[11] = (byte) maxMp;
      // gold 300 is 0x012C, so byte 5 holds 0x2C and byte 35 holds 1.
      record[33] = (byte) (experience >> 8);
      record[34] = (byte) (experienceNeeded >> 8);
      record[35] = (byte) (gold >> 8);
      record[36] = (byte) (hp >> 8);
      record[37] = (byte) (maxHp >> 8);
      record[38] = (byte) (mp >> 8);
      record[39] = (byte) (maxMp >> 8);
      record[12] = weaponId;
      record[13] = armorId;
      record[14] = mapId;
      record[15] = previousMapId;

      for (int i = 0; i < 4; i++) {
        record[16 + i] = inventoryScreen.weapons[i][0];
        record[20 + i] = inventoryScreen.armors[i][0];
        if (i < 2)
          record[24 + i] = inventoryScreen.potions[i][0];
        // Quest flags fill bytes 26 to 29 in the same loop, so questFlags must exist before
        // saving.
        record[26 + i] = questFlags[i][0];
      }

      record[30] = questStage;
      if (questStarted)
        record[31] = 1;
      else
        record[31] = 0;
      if (unlockedPassage)
        record[32] = 1;
      else
        record[32] = 0;

      if (store.getNumRecords() == 0) {
        store.addRecord(record, 0, record.length);
      } else {
        store.setRecord(1, record, 0, record.length);
      }
      store.closeRecordStore();
    } catch (Exception e) {
      System.out.println("write save is Error:");
      e.printStackTrace();
    }
  }

  /**
   * Returns false when the store has no record or reading it fails, and the constructor then
   * starts a new game. Otherwise it restores every saved field, replays the saved map's warp to
   * load that map, and puts the hero back on the saved tile.
   */
  private boolean loadGame() {
    RecordStore store = null;
    try {
      if ((store = RecordStore.openRecordStore("ymGame", true)).getNumRecords() == 0) {
        store.closeRecordStore();
        return false;
      }
      byte record[] = store.getRecord(1);
      level = record[0];
      playerX = record[1] * 16;
      playerY = record[2] * 16;
      // & 0xff keeps the low byte unsigned. hp 200 is stored as -56 and rebuilt as (0 << 8) | 200
      // = 200.
      experience = (short) ((record[33] << 8) | (record[3] & 0xff));
      experienceNeeded = (short) ((record[34] << 8) | (record[4] & 0xff));
      gold = (short) ((record[35] << 8) | (record[5] & 0xff));
      attack = record[6];
      defense = record[7];
      hp = (short) ((record[36] << 8) | (record[8] & 0xff));
      maxHp = (short) ((record[37] << 8) | (record[9] & 0xff));
      mp = (short) ((record[38] << 8) | (record[10] & 0xff));
      maxMp = (short) ((record[39] << 8) | (record[11] & 0xff));
      weaponId = record[12];
      armorId = record[13];
      mapId = record[14];
      previousMapId = record[15];

      if (questFlags == null) {
	questFlags = new byte[4][1];
      }

      for (int i = 0; i < 4; i++) {
        inventoryScreen.weapons[i][0] = record[16 + i];
        inventoryScreen.armors[i][0] = record[20 + i];
	if (i < 2)
	  inventoryScreen.potions[i][0] = record[24 + i];
	questFlags[i][0] = record[26 + i];
      }
      questStage = record[30];
      // Any other value leaves the flag as it was, which is false on a fresh canvas.
      if (record[31] == 1) {
        questStarted = true;
      }
      if (record[32] == 1) {
        unlockedPassage = true;
      }

      try {
	// Each map's warp event (40 to 44) loads it and places its encounter markers. It also sets
	// the entry point, so the saved position is put back.
	triggerEvent(new byte[] {0, 40, 42, 41, 43, 44}[mapId]);
	playerX = record[1] * 16;
	playerY = record[2] * 16;
      } catch (Exception pe) {
	System.out.println("load map is Error.");
      }
      store.closeRecordStore();
    } catch (Exception e) {
      System.out.println("load save is Error:");
      e.printStackTrace();
      try {
	store.closeRecordStore();
      } catch (Exception ce) {
      }
      return false;
    }
    return true;
  }

  public void showNotify() {
  }

  /**
   * When the canvas is hidden while on the map, the music stops and the menu opens, so play stays
   * paused when the canvas is shown again.
   */
  public void hideNotify() {
    if (RpgMidlet.gameScreen != null && state == 1) {
	RpgMidlet.menuCanvas.stopMusic();
	menuOpen = true;
    }
  }

}
