/*
 * Shows a title menu for a MIDlet: a timed intro of two centred splash images, then a six-entry
 * main menu with settings, scrollable help and about pages, and finally hands control to RpgMidlet
 * to start or continue a game. A background thread started by the constructor advances introTimer
 * about every 30 ms and repaints, keyPressed changes selectedIndex, inSubPage and scrollIndex, and
 * paint reads those fields to decide what to draw. The shared flag RpgMidlet.soundOn is toggled
 * here, and startMusic and stopMusic drive a looping MIDI player whose state is mirrored into the
 * game screen's musicStopped flag.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import src.RpgMidlet;

public final class MenuCanvas extends Canvas implements Runnable {

	public String[] menuLabels = {
			"新的起点",
			"继续旅途",
			"游戏设置",
			"游戏帮助",
			"关于游戏",
			"离开游戏",
			"示例工作室",
			"客服电话：",
			"000-00000000",
			"客服邮箱：",
			"support@mail.",
			"studio.example",
			"战神物语系列",
			"游戏介绍:",
			"在某一个遥远的时空",
			"流传着这样一个传说",
			"当邪恶降难于世人时",
			"伟大的战神就会出现",
			"他有着火一样的头发",
			"黑夜一样的眼睛",
			"他自由纵横于...",
			"游戏类型:",
			" 情景-角色扮演类",
			"按键帮助:",
			"上下左右对应行走",
			"左软键调出游戏菜单",
			"中键继续对话",
			"中键与NPC对话."
	};
	/**
	 * Shared small proportional font used for the menu label and all sub page text.
	 */
	public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Help page scroll offset in lines, kept within 0..8 by keyPressed; each step moves the text
	 * up 15 pixels.
	 */
	public byte scrollIndex = 0;
	/**
	 * Main-menu entry 0..5, wrapping at both ends; it also picks which sub page paint shows (2
	 * settings, 3 help, 4 about).
	 */
	public byte selectedIndex;
	/**
	 * Intro frame counter: 0..79 plays the splash, 80 or more shows the menu, and a key press
	 * during the intro jumps it to 81.
	 */
	public short introTimer;

	/**
	 * Opened lazily by startMusic and dropped by stopMusic.
	 */
	public InputStream midiStream;
	public Player player = null;
	public static Image menuImage;
	public Image logoImage;
	/**
	 * True while a settings, help or about page covers the menu.
	 */
	public boolean inSubPage;
	public Thread loopThread;
	public RpgMidlet midlet;

	/**
	 * Both images are loaded before the loop thread starts, so the first intro frames already have
	 * a logo to draw.
	 */
	public MenuCanvas(RpgMidlet parent) {
		setFullScreenMode(true);
		menuImage = AdventureCanvas.loadImage("menu");
		logoImage = AdventureCanvas.loadImage("logo");
		midlet = parent;

		loopThread = new Thread(this);
		loopThread.start();
	}

	public final void paint(Graphics g) {
		g.setColor(0xffffff);
		// The whole 176x208 area is cleared to white each frame; every layout position below
		// assumes this fixed screen size.
		g.setClip(0, 0, 176, 208);
		g.fillRect(0, 0, 176, 208);
		// Frames 0..39 show the first logo, frame 40 still draws it, frame 41 swaps in the "sp"
		// image, and frames 42..79 keep showing that image.
		if (introTimer < 80) {

			if (introTimer<40) {
				
				g.drawImage(logoImage, (176 -logoImage.getWidth())/2, (208 -logoImage.getHeight())/2, Graphics.TOP|Graphics.LEFT);

			}
			else if (introTimer==41) {
				
				logoImage = null;
				logoImage = AdventureCanvas.loadImage("sp");
				g.drawImage(logoImage, (176 -logoImage.getWidth())/2, (208 -logoImage.getHeight())/2, Graphics.TOP|Graphics.LEFT);
			}
			else {
				
				g.drawImage(logoImage, (176 -logoImage.getWidth())/2, (208 -logoImage.getHeight())/2, Graphics.TOP|Graphics.LEFT);
			}
		}
		else if (introTimer >= 80) {
			// Releases the splash image once the intro is over, including when a key skipped it.
			if (logoImage != null) {

				logoImage = null;
			}
				if (!inSubPage) {
					
					g.drawImage(menuImage, 0, 0, Graphics.TOP|Graphics.LEFT);
					g.setFont(font);
					g.setColor(0xe84c75);
					g.setClip(0, 0, 176, 208);
					// The label index equals selectedIndex, so labels 0..5 are the menu names; for
					// example after pressing RIGHT twice label 2 is drawn at (57,181).
					g.drawString(menuLabels[selectedIndex],57,181,Graphics.TOP|Graphics.LEFT);
				}
				else {
					
					g.setFont(font);
					g.setColor(0);
					g.fillRect(0, 0, 176, 208);
					if (selectedIndex == 2) {

						// -1 sets the RGB value to 0xFFFFFF, giving white text on the black fill.
						g.setColor(-1);
						if (RpgMidlet.soundOn) g.drawString("音乐: 开", 60, 90, Graphics.TOP|Graphics.LEFT);
						else g.drawString("音乐: 关", 60, 90, Graphics.TOP|Graphics.LEFT);
						g.drawString(ItemScreen.buttonLabels[1], 170, 190, Graphics.TOP|Graphics.RIGHT);
						g.drawString(ItemScreen.buttonLabels[0], 6, 190, Graphics.TOP|Graphics.LEFT);
					}
					if (selectedIndex == 3) {

						g.setColor(-1);
						// 帮助
						g.setClip(0, 0, 176, 208);
						// Each help line sits 15 pixels below the previous one and the block moves
						// up 15 pixels per scroll step; with scrollIndex 2, label 13 is drawn at y
						// 10.
						g.drawString(menuLabels[13],5,40 - scrollIndex*15,0);
						g.drawString(menuLabels[14],5,55 - scrollIndex*15,0);
						g.drawString(menuLabels[15],5,70 - scrollIndex*15,0);
						g.drawString(menuLabels[16],5,85 - scrollIndex*15,0);
						g.drawString(menuLabels[17],5,100 - scrollIndex*15,0);
						g.drawString(menuLabels[18],5,115 - scrollIndex*15,0);
						g.drawString(menuLabels[19],5,130 - scrollIndex*15,0);
						// further lines appear only once the page has been scrolled far enough
						if (scrollIndex>0)
						{
							// Label 20+k is drawn only when scrollIndex exceeds k; at scrollIndex
							// 3 labels 20..22 show, the last at y 175-45=130.
							g.drawString(menuLabels[20],5,145 - scrollIndex*15,0);
						}
						if (scrollIndex>1)
						{
							g.drawString(menuLabels[21],5,160 - scrollIndex*15,0);
						}
						if (scrollIndex>2)
						{
							g.drawString(menuLabels[22],5,175 - scrollIndex*15,0);
						}
						if (scrollIndex>3)
						{
							g.drawString(menuLabels[23],5,190 - scrollIndex*15,0);
						}
						if (scrollIndex>4)
						{
							g.drawString(menuLabels[24],5,205 - scrollIndex*15,0);
						}
						if (scrollIndex>5)
						{
							g.drawString(menuLabels[25],5,220 - scrollIndex*15,0);
						}
						if (scrollIndex>6)
						{
							g.drawString(menuLabels[26],5,235 - scrollIndex*15,0);
						}
						if (scrollIndex>7)
						{
							g.drawString(menuLabels[27],5,250 - scrollIndex*15,0);
						}

						// A downward triangle signals more text below until the last scroll step,
						// 8.
						if (scrollIndex<8)
						{
							g.drawLine(17, 168, 19,176);
							g.drawLine(21, 168, 19,176);
							g.drawLine(17, 168, 21,168);
						}
						// An upward triangle beside it appears once the page has been scrolled.
						if (scrollIndex>0)
						{
							g.drawLine(23, 176, 27,176);
							g.drawLine(23, 176, 25,168);
							g.drawLine(25, 168, 27,176);					
						}
						g.drawString(ItemScreen.buttonLabels[1], 170, 190, Graphics.TOP|Graphics.RIGHT);
					}
					if (selectedIndex == 4) {

						g.setColor(-1);
						// About page: labels 6..11 in fixed 20-pixel rows, with no scrolling.
						g.drawString(menuLabels[6],5,30,0);
						g.drawString(menuLabels[7],5,50,0);
						g.drawString(menuLabels[8],5,70,0);
						g.drawString(menuLabels[9],5,90,0);
						g.drawString(menuLabels[10],5,110,0);
						g.drawString(menuLabels[11],5,130,0);
						g.drawString(ItemScreen.buttonLabels[1], 170, 190, Graphics.TOP|Graphics.RIGHT);
					}
				}
			}



	}

	public final void run() {
		// main loop
		while (true) {
			// introTimer stops at 80, so after the intro the loop only repaints; the loop never
			// exits, and sleep errors are printed and ignored.
			if (introTimer < 80) {
				introTimer++;
				repaint();
				try {
					Thread.sleep(30);
				} catch (Exception e) {System.out.println("the Menu Thread sleep is Error.");}
			}
			else {
				
				repaint();
				try {
					Thread.sleep(30);
				} catch (Exception e) {System.out.println("the Menu Thread sleep is Error.");}
			}
		}
	}
	
	public final void keyPressed(int keyCode) {
		
		// Any key during the intro skips it and is otherwise consumed.
		if (introTimer < 80) {
			
			introTimer = 81;
			return;
		}
		// left soft key
		if (keyCode == -6) {
			if (inSubPage) {
				
				// On a sub page the left soft key only toggles sound, and only on the settings
				// page; help and about ignore it.
				if (selectedIndex==2) RpgMidlet.soundOn = !RpgMidlet.soundOn;
				return;
			}
			if (selectedIndex==0) {
				
				// Index 0 starts a fresh game (continueGame false) and index 1 continues
				// (continueGame true); both drop the menu image first.
				menuImage = null;
				loopThread = null;
				RpgMidlet.continueGame = false;
				RpgMidlet.startGame();
				
				// Music starts after the game is set up, and only when the sound setting is on.
				if (RpgMidlet.soundOn) startMusic();
				return;
			}
			if (selectedIndex==1) {
				
				menuImage = null;
				loopThread = null;
				RpgMidlet.continueGame = true;
				RpgMidlet.startGame();
				
				if (RpgMidlet.soundOn) startMusic();
				return;
			}
			if (selectedIndex==2) {
				
				inSubPage = true;
				return;
			}
			if (selectedIndex==3) {
				
				inSubPage = true;
				return;
			}
			if (selectedIndex==4) {
				
				inSubPage = true;
				return;
			}
			if (selectedIndex==5) {

				// Quits by telling the platform the MIDlet is destroyed, then running its own
				// cleanup with true.
				midlet.notifyDestroyed();
				midlet.destroyApp(true);
			}
			return;
		}
		// right soft key leaves a sub page
		if (keyCode == -7 && inSubPage)
		{
			// Resetting here leaves the menu on its first entry and the help page scrolled to the
			// top next time.
			scrollIndex = 0;
			selectedIndex = 0;
			inSubPage = false;
		}
		// LEFT and RIGHT move through the menu only outside sub pages; UP and DOWN scroll only on
		// the help page.
		switch (getGameAction(keyCode)) {

		case Canvas.UP:
			if (inSubPage && selectedIndex==3) 
			{
				// Decrementing the byte from 0 gives -1, which is caught and clamped back to 0.
				scrollIndex--;
				if (scrollIndex<0) 
				{
					scrollIndex = 0;
					return;
				}
			}
			break;
		case Canvas.LEFT:
			if (!inSubPage)
			{
				selectedIndex--;
				if (selectedIndex < 0) 
				{
					// Wraps from the first entry to the last; LEFT on entry 0 selects 5.
					selectedIndex = 5;
					return;
				}
			}
			break;
		case Canvas.RIGHT:
			if (!inSubPage)
			{
				selectedIndex++;
				if (selectedIndex > 5) 
				{
					selectedIndex = 0;
					return;
				}
			}
			break;
		case Canvas.DOWN:
			if (inSubPage && selectedIndex==3) 
			{
				scrollIndex++;
				// Clamped at 8, where label 27 at y 250-120=130 is the last line drawn.
				if (scrollIndex>8) 
				{
					scrollIndex = 8;
					return;
				}
			}
			break;
		case Canvas.FIRE:
			// FIRE mirrors the left soft key: it toggles sound on settings, otherwise it acts on
			// the selected entry.
			if (inSubPage) {
				
				if (selectedIndex==2) RpgMidlet.soundOn = !RpgMidlet.soundOn;
			}
			else {
				
				if (selectedIndex==0) {
					
					menuImage = null;
					loopThread = null;
					RpgMidlet.continueGame = false;
					RpgMidlet.startGame();
					
					if (RpgMidlet.soundOn) startMusic();
				}
				else if (selectedIndex==1) {
					
					menuImage = null;
					loopThread = null;
					RpgMidlet.continueGame = true;
					RpgMidlet.startGame();
					
					if (RpgMidlet.soundOn) startMusic();
				}
				else if (selectedIndex==2) {
					
					inSubPage = true;
				}
				else if (selectedIndex==3) {
					
					inSubPage = true;
				}
				else if (selectedIndex==4) {
					
					inSubPage = true;
				}
				else if (selectedIndex==5) {

					midlet.notifyDestroyed();
					midlet.destroyApp(true);
				}
			}
			break;
		}
	}
	
	/**
	 * Reuses an already open stream if one exists, builds a MIDI player that loops indefinitely
	 * (-1) and starts it; media and I/O errors are swallowed, leaving musicStopped unchanged.
	 */
	public final void startMusic() {

		if (midiStream==null)
		{
			midiStream = this.getClass().getResourceAsStream("/res/title.mid");
		}
		try {
			player = null;player = Manager.createPlayer(midiStream, "audio/midi");
			player.setLoopCount(-1);
			player.start();
			// gameScreen may still be null when music starts, hence the check.
			if (RpgMidlet.gameScreen!=null) RpgMidlet.gameScreen.musicStopped = false;
		} catch (MediaException e) {
		} catch (IOException e) {}
	}
	/**
	 * Expects player from an earlier startMusic; it stops it only when playing, discards the
	 * stream so the next startMusic opens the resource afresh, and marks the game screen's music
	 * as stopped.
	 */
	public final void stopMusic() {
		
		try {

			if (player.getState() == Player.STARTED) player.stop();
			midiStream = null;
			RpgMidlet.gameScreen.musicStopped = true;
			
		}catch (MediaException e){
			
			System.out.println(e);
		}
	}
}
