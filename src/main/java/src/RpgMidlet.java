/*
 * Boots the game by loading the sound flag from the record store "ymSet", showing the menu canvas,
 * and later swapping to an AdventureCanvas through startGame. Static fields hold the display, both
 * canvases and the MIDlet instance, so other classes can switch screens without holding a
 * reference.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.AdventureCanvas;
import unnamed.MenuCanvas;

/**
 * MIDP游戏程序框架。
 */

public class RpgMidlet extends MIDlet {

    /**
     * 主游戏画面。
     */
    public static AdventureCanvas gameScreen;
    /**
     * 游戏菜单。
     */
    public static MenuCanvas menuCanvas;
    /**
     * 显示控制器。
     */
    public static Display display;

    /**
     * 声音开关设置。
     */
    public static boolean soundOn;

    public static boolean continueGame;

    /**
     * MIDlet的实例。
     */
    public static RpgMidlet instance;

    /**
     * 构造函数，调用主菜单。
     */
    public RpgMidlet() {
        // Runs before the menu canvas is built, so soundOn already holds the stored value when the
        // menu is created.
        loadSettings();
        instance = this;
        menuCanvas = new MenuCanvas(this);
        display = Display.getDisplay(this);
        display.setCurrent(menuCanvas);
    }

    /**
     * 必须实现的方法。
     */
    public final void startApp() throws MIDletStateChangeException {
    }

    /**
     * 必须实现的方法。游戏进行中暂停时停止音乐并打开游戏菜单。
     */
    public final void pauseApp() {
        // Acts only while a game canvas exists and its state is 1; music is stopped only when
        // sound is on, and menuOpen is left for the canvas to handle.
        if(gameScreen != null && gameScreen.state == 1) {
            if (soundOn) {
                menuCanvas.stopMusic();
            }
            gameScreen.menuOpen = true;
        }
    }

    /**
     * 必须实现的方法。保存设置并释放对象。
     */
    public final void destroyApp(boolean unconditional) {
        saveSettings();
        menuCanvas = null;
        gameScreen = null;
    }

    /**
     * 游戏入口界面。
     */
    public static void startGame() {
        gameScreen= new AdventureCanvas();
        display.setCurrent(gameScreen);
    }

    /**
     * 重新开始游戏。
     */
    public static void restartGame() {
        menuCanvas = null;
        // The 64 tile image slots and the hero and NPC images are static on AdventureCanvas, so
        // they are cleared here or they would carry over into the next game.
        for (int i = 0; i < 64; i++) {
            AdventureCanvas.tileImages[i] = null;
        }
        AdventureCanvas.npcImage = null;
        AdventureCanvas.heroImage = null;
        gameScreen = null;
        menuCanvas = new MenuCanvas(instance);
        menuCanvas.introTimer = 81;
        display.setCurrent(menuCanvas);
    }

    /**
     * 装载声音设置。
     */
    private static void loadSettings() {
        RecordStore set;
        byte[] b = new byte[1];
        try{
            set = RecordStore.openRecordStore("ymSet", true);
            // An empty store means first run, so sound defaults to on and a single byte 1 is
            // written so that record 1 exists for later loads and saves.
            if (set.getNumRecords() == 0) {
                soundOn = true;
                b[0] = 1;
                set.addRecord(b, 0, b.length);
            }else{
                byte[] bs = set.getRecord(1);
                // Record 1 holds one byte, 1 for on and 0 for off; any other value leaves soundOn
                // unchanged.
                if (bs[0] == 1) {
                    soundOn = true;
                }else if(bs[0] == 0){
                    soundOn = false;
                }
            }
            set.closeRecordStore();
        }catch(Exception ex){
            System.out.println("open set Rms is Error:");
            ex.printStackTrace();
        }
    }

    /**
     * 保存声音设置。
     */
    private static void saveSettings() {
        RecordStore set;
        byte[] b = new byte[1];
        try {
            set = RecordStore.openRecordStore("ymSet", true);
            b[0] = soundOn ? (byte)1 : 0;
            // Mirrors loadSettings so the store always keeps a single one-byte record.
            if (set.getNumRecords() == 0) {
                set.addRecord(b, 0, b.length);
            }else{
                set.setRecord(1, b, 0, b.length);
            }
            set.closeRecordStore();
        }catch(Exception ex){
            System.out.println("write set Rms is Error:");
            ex.printStackTrace();
        }
    }
}
