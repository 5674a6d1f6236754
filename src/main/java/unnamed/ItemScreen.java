/*
 * Draws and drives two full-screen menus over one shared inventory: paintInventory lets the player
 * equip weapons or armour and drink potions, and paintShop sells the same items for gold. Each
 * paint call first consumes one pending direction or action flag from the game canvas, clearing it
 * so one press moves one step, then draws the 176x208 window from the updated tab and cursor. Both
 * screens share tab and cursor, and leaving a screen resets both to 0. Equipping rewrites the
 * game's attack or defense, and leaving sets game.state back to 1 or, in battle, hands control
 * back to the battle screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 物品栏类。
 */

public final class ItemScreen {

    /**
     * Canvas whose key flags this class clears and whose stats, gold and state it changes.
     */
    public AdventureCanvas game;

    public static String[] buttonLabels = { "确定", "返回" };

    /**
     * Item counts indexed by item type, each count stored at index 0; the index matches
     * weaponNames, and the index plus one is the weaponId set when the item is equipped.
     */
    public byte[][] weapons;
    public static String[] weaponNames = { "桃木剑", "寒铁剑", "灭魔剑", "诛神剑" };

    /**
     * Same layout as weapons, paired with armorNames and game.armorId.
     */
    public byte[][] armors;
    public static String[] armorNames = { "锦绫衣", "青云袍", "龙磷衫", "紫金甲" };

    /**
     * Counts of the two potions; index 0 restores hp and index 1 restores mp.
     */
    public byte[][] potions;
    public static String[] potionNames = { "红药水", "蓝药水" };

    /**
     * Last feedback line shown in the inventory; it is replaced only by a successful use or equip,
     * so it stays across frames and across screens.
     */
    public StringBuffer message;
    /**
     * Selected left-hand category: 0-2 in the inventory, 0-3 in the shop, where 3 is exit.
     */
    public byte tab;
    /**
     * Index of the highlighted item inside the current tab.
     */
    public byte cursor;

    /**
     * 构造函数，传入游戏句柄初始化物品类。
     * @param game  游戏句柄。
     */
    public ItemScreen(AdventureCanvas game) {
        this.game = game;
        this.message = new StringBuffer();
        this.weapons = new byte[4][1];
        this.armors = new byte[4][1];
        this.potions = new byte[2][1];
        for(int i = 0; i < 4; i++) {
            this.weapons[i][0] = 2; //每种武器初始两把
            this.armors[i][0] = 2;  //每种装备初始两件
            if(i < 2) {
                this.potions[i][0] = 2; //每种药水初始两瓶
            }
        }
    }

    /**
     * 用于绘制物品栏。
     * @param g 画笔。
     */
    public final void paintInventory(Graphics g) {
        //设置字体样式
        g.setFont(MenuCanvas.font);
        //绘制底色与窗口边框
        g.setColor(0x2695d3);
        g.fillRect(0, 0, 176, 208);
        AdventureCanvas.drawFrame(g, 0, 0, 176, 208);
        //在底色内绘制
        g.setClip(0, 0, 176, 208);
        int textX = 50;    //物品栏内的文字位置
        int textY = 40;
        //绘制物品栏边线
        g.setColor(0x00);
        g.drawLine(40, 20, 40, 188);
        g.setColor(0xffffff);
        //按键处理
        if(game.cancelPressed) {    //退出选项栏
            game.cancelPressed = false;
            if(game.state == 3) {   //战斗中
                game.battleScreen.state = 1;
                this.tab = 0;
                this.cursor = 0;
                return;
            }
            game.state = 1;
            this.tab = 0;
            this.cursor = 0;
            return;
        }
        else if(game.upHeld) {  //选择操作栏
            game.upHeld = false;
            // Up and down wrap across the three tabs, so tab 0 plus up becomes 2, and they reset
            // the cursor because each tab holds different items.
            tab--;
            tab = tab < 0 ? 2 : tab;
            cursor = 0;
        }
        else if(game.downHeld) {
            game.downHeld = false;
            tab++;
            tab = tab > 2 ? 0 : tab;
            cursor = 0;
        }
        else if(game.leftHeld) {    //选择操作栏内的项目
            game.leftHeld = false;
            // Left moves to the nearest owned item at or below cursor-1, and from cursor 0 it
            // wraps to the highest owned index. Example: counts {2,0,1,0} with cursor 2 steps to
            // 1, finds none there, and lands on 0.
            cursor--;
            switch(tab) {
                case 0: //武器
                    if(cursor < 0) {
                        for(byte i = (byte)(weapons.length - 1); i >= 0; i--) {
                            if(weapons[i][0] > 0) {
                                cursor = i;
                                break;
                            }
                        }
                    }
                    else {
                        for(byte i = cursor; i >= 0; i--) {
                            if(weapons[i][0] > 0) {
                                cursor = i;
                                break;
                            }
                        }
                    }
                    break;
                case 1: //装备
                    if(cursor < 0) {
                        for(byte i = (byte)(armors.length - 1); i >= 0; i--) {
                            if(armors[i][0] > 0) {
                                cursor = i;
                                break;
                            }
                        }
                    }
                    else {
                        for(byte i = cursor; i >= 0; i--) {
                            if(armors[i][0] > 0) {
                                cursor = i;
                                break;
                            }
                        }
                    }
                    break;
                case 2: //药水
                    if(cursor < 0) {
                        // With only two slots there is no search: from 0 the press wraps to slot 1
                        // if it is stocked, and from 1 it goes to slot 0 if stocked; otherwise the
                        // cursor takes the other slot.
                        if(potions[1][0] > 0) {
                            cursor = 1;
                        }
                        else {
                            cursor = 0;
                        }
                    }
                    else {
                        if(potions[0][0] > 0) {
                            cursor = 0;
                        }
                        else {
                            cursor = 1;
                        }
                    }
                    break;
            }
        }
        else if(game.rightHeld) {
            game.rightHeld = false;
            // Right mirrors left by searching upward from cursor+1 for an owned item and
            // restarting at 0 once past index 3. Example: counts {1,0,0,2} with cursor 0 lands on
            // 3, and the next press wraps back to 0.
            cursor++;
            switch(tab) {
                case 0: //武器
                    if(cursor > 3) {
                        for(byte i = 0; i < 4; i++) {
                            if(weapons[i][0] > 0) {
                                cursor = i;
                                break;
                            }
                        }
                    }
                    else {
                        for(byte i = cursor; i < 4; i++) {
                            if(weapons[i][0] > 0) {
                                cursor = i;
                                break;
                            }
                        }
                    }
                    break;
                case 1: //装备
                    if(cursor > 3) {
                        for(byte i = 0; i < 4; i++) {
                            if(armors[i][0] > 0) {
                                cursor = i;
                                break;
                            }
                        }
                    }
                    else {
                        for(byte i = cursor; i < 4; i++) {
                            if(armors[i][0] > 0) {
                                cursor = i;
                                break;
                            }
                        }
                    }
                    break;
                case 2: //药水
                    if(cursor > 1) {
                        if(potions[0][0] > 0) {
                            cursor = 0;
                        }
                        else {
                            cursor = 1;
                        }
                    }
                    else {
                        if(potions[1][0] > 0) {
                            cursor = 1;
                        }
                        else {
                            cursor = 0;
                        }
                    }
                    break;
            }
        }
        //绘制文本与装备物品
        if(tab == 0) {  //武器栏选项激活
            g.setColor(0xff0000);
        }
        // The weapon label relies on the white set before key handling, while the later labels set
        // their colour explicitly.
        g.drawString("武器", 5, 30, Graphics.LEFT | Graphics.TOP);
        if(tab == 1) {  //装备栏选项激活
            g.setColor(0xff0000);
        }
        else {
            g.setColor(0xffffff);
        }
        g.drawString("装备", 5, 50, Graphics.LEFT | Graphics.TOP);
        if(tab == 2) {  //药品栏选项激活
            g.setColor(0xff0000);
        }
        else {
            g.setColor(0xffffff);
        }
        g.drawString("药品", 5, 70, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xffffff);
        // Only stocked items are drawn, packed two per row: x goes from 50 to 110, and the next
        // step to 170 exceeds 120, so x wraps to 50 and y grows by 30. This gives positions
        // (50,40), (110,40), (50,70) and (110,70). Because empty items are skipped, an item's
        // screen position can differ from its index.
        switch(tab) {
            case 0: //绘制武器
                for(int i = 0; i < weapons.length; i++) {
                    if(weapons[i][0] > 0) {
                        // The highlighted item is drawn red, and the colour returns to white after
                        // each item.
                        if(cursor == i) {
                            g.setColor(0xff0000);
                        }
                        g.drawString(weaponNames[i] + " " + weapons[i][0], textX, textY, Graphics.LEFT | Graphics.TOP);
                        textX += 60;
                        if(textX > 120) {
                            textX = 50;
                            textY += 30;
                        }
                        g.setColor(0xffffff);
                    }
                }
                break;
            case 1: //绘制装备
                for(int i = 0; i < armors.length; i++) {
                    if(armors[i][0] > 0) {
                        if(cursor == i) {
                            g.setColor(0xff0000);
                        }
                        g.drawString(armorNames[i] + " " + armors[i][0], textX, textY, Graphics.LEFT | Graphics.TOP);
                        textX += 60;
                        if(textX > 120) {
                            textX = 50;
                            textY += 30;
                        }
                        g.setColor(0xffffff);
                    }
                }
                break;
            case 2: //绘制药品
                for(int i = 0; i < potions.length; i++) {
                    if(potions[i][0] > 0) {
                        if(cursor == i) {
                            g.setColor(0xff0000);
                        }
                        g.drawString(potionNames[i] + " " + potions[i][0], textX, textY, Graphics.LEFT | Graphics.TOP);
                        textX += 60;
                        if(textX > 120) {
                            textX = 50;
                            textY += 30;
                        }
                        g.setColor(0xffffff);
                    }
                }
                break;
        }
        //使用或装备所选物品
        if(game.actionPressed) {
            game.actionPressed = false;
            switch(tab) {
                case 0: //装备武器
                    // Each weapon adds twice its id to attack, with ids 1 to 4 for indexes 0 to 3:
                    // the old bonus weaponId*2 is removed and the new one added. Example:
                    // switching from id 2 to id 4 subtracts 4 and adds 8, a net +4. Equipping does
                    // not lower the item count.
                    if(cursor == 0 && weapons[0][0] != 0) {
                        game.attack -= (game.weaponId << 1);
                        game.attack += 2;
                        game.weaponId = 1;
                        message.delete(0, message.length());
                        message.append("已装备.");
                    }
                    else if(cursor == 1 && weapons[1][0] != 0) {
                        game.attack -= (game.weaponId << 1);
                        game.attack += 4;
                        game.weaponId = 2;
                        message.delete(0, message.length());
                        message.append("已装备.");
                    }
                    else if(cursor == 2 && weapons[2][0] != 0) {
                        game.attack -= (game.weaponId << 1);
                        game.attack += 6;
                        game.weaponId = 3;
                        message.delete(0, message.length());
                        message.append("已装备.");
                    }
                    else if(cursor == 3 && weapons[3][0] != 0) {
                        game.attack -= (game.weaponId << 1);
                        game.attack += 8;
                        game.weaponId = 4;
                        message.delete(0, message.length());
                        message.append("已装备.");
                    }
                    break;
                case 1: //装备防具
                    // Armour follows the same rule on defense with a bonus of armorId*2, so going
                    // from id 1 to id 3 changes defense by -2 then +6.
                    if(cursor == 0 && armors[0][0] != 0) {
                        game.defense -= (game.armorId << 1);
                        game.defense += 2;
                        game.armorId = 1;
                        message.delete(0, message.length());
                        message.append("已装备.");
                    }
                    else if(cursor == 1 && armors[1][0] != 0) {
                        game.defense -= (game.armorId << 1);
                        game.defense += 4;
                        game.armorId = 2;
                        message.delete(0, message.length());
                        message.append("已装备.");
                    }
                    else if(cursor == 2 && armors[2][0] != 0) {
                        game.defense -= (game.armorId << 1);
                        game.defense += 6;
                        game.armorId = 3;
                        message.delete(0, message.length());
                        message.append("已装备.");
                    }
                    else if(cursor == 3 && armors[3][0] != 0) {
                        game.defense -= (game.armorId << 1);
                        game.defense += 8;
                        game.armorId = 4;
                        message.delete(0, message.length());
                        message.append("已装备.");
                    }
                    break;
                case 2: //喝药水
                    // Each potion restores 20 and is capped at the maximum, so hp 90 of 100
                    // becomes 100; the message changes only when a potion is actually consumed.
                    if(cursor == 0) {
                        if(potions[0][0] > 0) {
                            potions[0][0]--;
                            game.hp += 20;
                            if(game.hp > game.maxHp) {
                                game.hp = game.maxHp;
                            }
                            message.delete(0, message.length());
                            message.append("体力提升.");
                        }
                    }
                    else if(cursor == 1) {
                        if(potions[1][0] > 0) {
                            potions[1][0]--;
                            game.mp += 20;
                            if(game.mp > game.maxMp) {
                                game.mp = game.maxMp;
                            }
                            message.delete(0, message.length());
                            message.append("灵力提升.");
                        }
                    }
                    break;
            }
            // In battle, any confirm press, even one that changed nothing, sets the battle screen
            // state to 7.
            if(game.state == 3) {   //战斗中
                game.battleScreen.state = 7;
            }
        }
        //绘制提示信息与按钮文字
        g.setClip(0, 0, 176, 208);
        g.setColor(0xff0000);
        // The message is drawn red at (60,170), and the two button labels are placed in the bottom
        // corners using the font's height and string width.
        g.drawString(message.toString(), 60, 170, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xffffff);
        g.drawString(buttonLabels[0], 4, 208 - MenuCanvas.font.getHeight(), Graphics.LEFT | Graphics.TOP);
        g.drawString(buttonLabels[1], 172 - MenuCanvas.font.stringWidth(buttonLabels[1]), 208 - MenuCanvas.font.getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 绘制商店界面。
     * @param g 画笔。
     */
    public final void paintShop(Graphics g) {
        g.setFont(MenuCanvas.font);
        g.setColor(0x2695d3);
        g.fillRect(0, 0, 176, 208);
        AdventureCanvas.drawFrame(g, 0, 0, 176, 208);
        g.setClip(0, 0, 176, 208);
        int textX = 50;
        int textY = 40;
        // Unlike the inventory, changing tab here keeps the cursor where it was, and the tab wraps
        // over 0-3.
        if(game.upHeld) {   //选择操作栏
            game.upHeld = false;
            tab--;
            tab = tab < 0 ? 3 : tab;
        }
        else if(game.downHeld) {
            game.downHeld = false;
            tab++;
            tab = tab > 3 ? 0 : tab;
        }
        else if(game.leftHeld) {    //选择操作栏内的项目
            game.leftHeld = false;
            // Left and right wrap the cursor within 0-3, or 0-1 on the potion tab, without
            // checking counts, because every item is for sale.
            cursor--;
            if(cursor < 0) {
                if(tab == 2) {
                    cursor = 1;
                }
                else {
                    cursor = 3;
                }
            }
        }
        else if(game.rightHeld) {
            game.rightHeld = false;
            cursor++;
            if(tab != 2) {
                cursor = cursor > 3 ? 0 : cursor;
            }
            else {
                cursor = cursor > 1 ? 0 : cursor;
            }
        }
        //绘制文本
        g.setColor(0x00);
        g.drawLine(40, 20, 40, 188);
        g.setColor(0xffffff);
        if(tab == 0) {  //武器
            g.setColor(0xff0000);
        }
        g.drawString("武器", 5, 30, Graphics.LEFT | Graphics.TOP);
        if(tab == 1) {  //防具
            g.setColor(0xff0000);
        }
        else {
            g.setColor(0xffffff);
        }
        g.drawString("服装", 5, 50, Graphics.LEFT | Graphics.TOP);
        if(tab == 2) {  //药物
            g.setColor(0xff0000);
        }
        else {
            g.setColor(0xffffff);
        }
        g.drawString("药水", 5, 70, Graphics.LEFT | Graphics.TOP);
        if(tab == 3) {  //退出
            g.setColor(0xff0000);
        }
        else {
            g.setColor(0xffffff);
        }
        g.drawString("退出", 5, 90, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xffffff);
        //金钱
        g.drawString("钱:", 5, 120, Graphics.LEFT | Graphics.TOP);
        g.drawString(game.gold + "", 10, 140, Graphics.LEFT | Graphics.TOP);
        //绘制商品与价格
        switch(tab) {
            case 0: //武器
                for(int i = 0; i < weapons.length; i++) {
                    if(cursor == i) {
                        g.setColor(0xff0000);
                    }
                    g.drawString(weaponNames[i] + Integer.toString(10+10*i), textX, textY, Graphics.LEFT | Graphics.TOP);
                    textX += 60;
                    if(textX > 120) {
                        textX = 50;
                        textY += 30;
                    }
                    g.setColor(0xffffff);
                }
                break;
            case 1: //装备
                for(int i = 0; i < armors.length; i++) {
                    if(cursor == i) {
                        g.setColor(0xff0000);
                    }
                    g.drawString(armorNames[i] + Integer.toString(10+10*i), textX, textY, Graphics.LEFT | Graphics.TOP);
                    textX += 60;
                    if(textX > 120) {
                        textX = 50;
                        textY += 30;
                    }
                    g.setColor(0xffffff);
                }
                break;
            case 2: //药品
                for(int i = 0; i < potions.length; i++) {
                    if(cursor == i) {
                        g.setColor(0xff0000);
                    }
                    g.drawString(potionNames[i] + 5, textX, textY, Graphics.LEFT | Graphics.TOP);
                    textX += 60;
                    if(textX > 120) {
                        textX = 50;
                        textY += 30;
                    }
                    g.setColor(0xffffff);
                }
                break;
        }
        //购买物品
        if(game.actionPressed) {
            game.actionPressed = false;
            switch(tab) {
                case 0: //买武器
                    // A purchase needs gold at least equal to the price, then adds one to the
                    // count and subtracts the price; for example, 35 gold buys index 2 for 30 and
                    // leaves 5.
                    if(cursor < 4) {
                        if(game.gold >= 10+cursor*10) {
                            weapons[cursor][0]++;
                            game.gold 
                                -= 10 + cursor * 10;
                        }
                    }
                    break;
                case 1: //买装备
                    if(cursor < 4) {
                        if(game.gold >= 10+cursor*10) {
                            armors[cursor][0]++;
                            game.gold
                                -= 10 + cursor * 10;
                        }
                    }
                    break;
                case 2: //买药物
                    // The cursor survives tab changes, so cursor 3 carried over from another tab
                    // fails this check and buys nothing until left or right brings it into 0-1.
                    if(cursor < 2) {
                        if(game.gold >= 5) {
                            potions[cursor][0]++;
                            game.gold -= 5;
                        }
                    }
                    break;
                case 3: //退出
                    // This screen never reads cancelPressed, so it is left only by confirming the
                    // exit tab, which resets tab and cursor so the next screen opens at the first
                    // entry.
                    game.state = 1;
                    this.tab = 0;
                    cursor = 0;
                    break;
            }
        }
    }
}
