/*
 * Runs a turn-based fight between the hero and monsters on a 176x208 screen. startBattle loads the
 * map and monster sprites, fills the monsters table and fixes the rewards. paintBattle is then
 * called once per frame: it reads the input flags on the shared AdventureCanvas and moves a byte
 * state machine through menu, target choice, melee, spell, monster turn, hero-down and victory
 * steps. State, cursor, animStep and frameCount persist across frames, so each animation advances
 * one step per paint, and each phase resets its counters before the next state begins. On leaving
 * the fight the overworld sprites are reloaded and control passes back through game.state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import src.RpgMidlet;

public final class Battle {
    /**
     * Experience granted per monster id, indexed by the argument of startBattle; its seven entries
     * limit valid ids to 0 through 6, e.g. id 3 yields 10.
     */
    public byte[] monsterExp = new byte[]{2, 3, 5, 10, 10, 15, 20};
    /**
     * One row per monster, filled by startBattle; column 4 holds hit points and is compared with
     * zero everywhere to decide whether a monster is alive and drawn.
     */
    public short[][] monsters;
    /**
     * Set by startBattle from the monster id and drawn at the top left of every battle frame.
     */
    public String monsterName = null;
    /**
     * Battle step driven by paintBattle: 1 command menu, 2 inventory, 3 target choice, 4 melee, 5
     * spell animation, 6 spell menu, 7 monster turn, 50 hero down, 52 victory; 18 is assigned
     * after a monster turn when two monsters are present.
     */
    public byte state;
    /**
     * Meaning depends on state: the highlighted command row in state 1, the targeted monster index
     * in states 3 to 5, and the highlighted spell row in state 6.
     */
    public byte cursor;
    /**
     * Spell row chosen in state 6, kept here while cursor is reused as the target index; state 5
     * switches on it to pick the spell animation and damage.
     */
    public byte savedCursor;
    /**
     * Step of the current animation; each paint draws one step and then increments it, and every
     * branch that finishes a phase resets it to 0.
     */
    public byte animStep;
    /**
     * Counts paints once an animation reaches its impact phase; damage is applied when it equals 1
     * and the phase ends once it passes 10, so the label shows for ten frames.
     */
    public byte frameCount;
    /**
     * Last damage dealt, kept so the red minus label can be redrawn on each following impact
     * frame.
     */
    public byte damage = 0;
    /**
     * Rewards fixed at battle start and added to the hero once in state 52; being bytes, they hold
     * at most 127.
     */
    public byte expGain;
    public byte goldGain;
    /**
     * Rows of the state-1 command menu; index 0 leads to target choice, 1 to the spell menu, 2 to
     * the inventory.
     */
    public static String[] battleMenu = new String[]{"\u653b\u51fb", "\u9b54\u6cd5", "\u7269\u54c1"};
    /**
     * Six spell rows; the order matters because state 6 treats indexes 0 to 2 as single-target
     * spells and 3 to 5 as spells that hit every monster.
     */
    public static String[] spellNames = new String[]{"\u706b \u77f3", "\u706b \u9f99", "\u5c0f\u98d3\u98ce", "\u706b\u77f3\u9635", "\u706b\u9f99\u9635", "\u5927\u805a\u98ce"};
    /**
     * Index 0 is the hero label, 1 and 2 prefix the hit-point and magic-point readouts.
     */
    public static String[] statLabels = new String[]{"\u5361\u7279", "\u751f\u547d\u503c:", "\u9b54\u6cd5\u503c:"};
    /**
     * Hero anchor on the battle screen, set to 116,77 by startBattle; hero sprites, projectile
     * start points and the monster's lunge target are all computed from it.
     */
    public short originX;
    public short originY;
    /**
     * True between choosing magic in the command menu and confirming a target, so state 3 sends
     * the confirm to the spell animation instead of melee.
     */
    public boolean usingMagic;
    /**
     * Set during reward payout in state 52 and kept, so the level-up line is drawn on each later
     * victory frame.
     */
    public boolean leveledUp;
    /**
     * Map-specific image drawn on the lower half of the battle screen; after startBattle it is
     * null unless mapId is 2 to 5.
     */
    public Image heroImage;
    public Image backdropImage;
    /**
     * Horizontal strip of 60-pixel frames: frame 0 is drawn idle, frame 1 while approaching the
     * hero, frame 2 when striking, frame 3 while being hit.
     */
    public Image monsterImage;
    /**
     * Hero strip of 60-pixel frames: frame 0 standing, frame 1 melee wind-up, frame 2 striking or
     * casting, frame 3 when hit by the monster.
     */
    public Image heroAttackImage;
    /**
     * Projectile sheet cut into 50x50 cells; an offset of -50 in x or y inside a 50x50 clip
     * selects the cell right of or below the first.
     */
    public Image magicImage;
    /**
     * Shared overworld canvas: source of level, attack, defense, hp, mp and the input flags, and
     * receiver of damage, rewards and the game state on exit.
     */
    public AdventureCanvas game;

    /**
     * Starts in the command menu; startBattle must still run before the first paint, since
     * paintBattle reads monsters and the images.
     */
    public Battle(AdventureCanvas game) {
        this.game = game;
        this.state = 1;
    }

    /**
     * Prepares a fight against monster id i (0 to 6): sprites are picked by game.mapId and i, one
     * monster row is created with stats scaled by the hero level, and experience and gold rewards
     * are fixed. It does not touch state, cursor or the animation counters; paintBattle resets
     * those as each phase ends.
     */
    public final void startBattle(int i) {
        // Overworld music is stopped here and restarted by the victory exit in paintBattle.
        if (RpgMidlet.soundOn) {
            RpgMidlet.menuCanvas.stopMusic();
        }
        // Drops the overworld sprite references; both exits in paintBattle, victory confirm and
        // hero down, load them again.
        AdventureCanvas.npcImage = null;
        AdventureCanvas.heroImage = null;
        if (this.heroImage != null) {
            this.heroImage = null;
        }
        if (this.backdropImage != null) {
            this.backdropImage = null;
        }
        // Map ids 2 to 5 each pick a matching pair; for any other id both images stay null after
        // the clearing above.
        switch (this.game.mapId) {
            case 2:
                this.heroImage = AdventureCanvas.loadImage("f1");
                this.backdropImage = AdventureCanvas.loadImage("f1_1");
                break;
            case 3:
                this.heroImage = AdventureCanvas.loadImage("f2");
                this.backdropImage = AdventureCanvas.loadImage("f2_1");
                break;
            case 4:
                this.heroImage = AdventureCanvas.loadImage("f3");
                this.backdropImage = AdventureCanvas.loadImage("f3_1");
                break;
            case 5:
                this.heroImage = AdventureCanvas.loadImage("f4");
                this.backdropImage = AdventureCanvas.loadImage("f4_1");
                break;
        }
        if (this.monsterImage != null) {
            this.monsterImage = null;
        }
        if (this.heroAttackImage != null) {
            this.heroAttackImage = null;
        }
        // The id converted to text, e.g. 3 becomes "3", is the image name passed to loadImage.
        this.monsterImage = AdventureCanvas.loadImage(new StringBuffer().append(i).toString());
        this.heroAttackImage = AdventureCanvas.loadImage("h1");
        if (this.magicImage != null) {
            this.magicImage = null;
        }
        this.magicImage = AdventureCanvas.loadImage("magic");
        // per monster: x, y, attack, [3], hp
        this.monsters = new short[1][5];
        // Rewards are fixed before the fight starts; an id past the seven entries throws here
        // before any stats are set.
        this.expGain = this.monsterExp[i];
        // The unsigned shift clears the sign bit, so the remainder is 0 to 19; e.g. nextInt() = -7
        // gives 2147483644 after the shift and 4 after % 20.
        this.goldGain = (byte) ((AdventureCanvas.random.nextInt() >>> 1) % 20);
        for (int j = 0; j < this.monsters.length; j++) {
            // Each id sets attack in column 2 and hit points in column 4 as a base plus level
            // terms; e.g. id 5 at level 2 gets attack 8 and 80 hit points. Ids 0, 1 and 2 share
            // the same figures, and column 3 is 5 for every id.
            if (i == 2) {
                this.monsterName = "\u6811\u5996";
                this.monsters[j][2] = (short) (2 + this.game.level);
                this.monsters[j][3] = 5;
                this.monsters[j][4] = (short) (25 + 10 * this.game.level);
            }
            if (i == 0) {
                this.monsterName = "\u82b1\u5996";
                this.monsters[j][2] = (short) (2 + this.game.level);
                this.monsters[j][3] = 5;
                this.monsters[j][4] = (short) (25 + 10 * this.game.level);
            }
            if (i == 4) {
                this.monsterName = "\u9ab7\u9ac5";
                this.monsters[j][2] = (short) (5 + this.game.level);
                this.monsters[j][3] = 5;
                this.monsters[j][4] = (short) (50 + 10 * this.game.level);
            }
            if (i == 3) {
                this.monsterName = "\u5e7d\u9b42";
                this.monsters[j][2] = (short) (5 + this.game.level);
                this.monsters[j][3] = 5;
                this.monsters[j][4] = (short) (45 + 10 * this.game.level);
            }
            if (i == 1) {
                this.monsterName = "\u8702\u7cbe";
                this.monsters[j][2] = (short) (2 + this.game.level);
                this.monsters[j][3] = 5;
                this.monsters[j][4] = (short) (25 + 10 * this.game.level);
            }
            if (i == 5) {
                this.monsterName = "\u91ce\u732a\u602a";
                this.monsters[j][2] = (short) (6 + this.game.level);
                this.monsters[j][3] = 5;
                this.monsters[j][4] = (short) (60 + 10 * this.game.level);
            }
            if (i == 6) {
                this.monsterName = "\u9b54\u65cf\u738b\u5b50";
                this.monsters[j][2] = (short) (7 + this.game.level);
                this.monsters[j][3] = 5;
                this.monsters[j][4] = (short) (150 + 10 * this.game.level);
            }
        }
        // All monsters sit at x 0; a pair stacks at y 47 and 123, and a single monster sits at y
        // 77, the same row as the hero.
        if (this.monsters.length == 2) {
            this.monsters[1][0] = 0;
            this.monsters[0][0] = 0;
            this.monsters[0][1] = 47;
            this.monsters[1][1] = 123;
        } else {
            this.monsters[0][0] = 0;
            this.monsters[0][1] = 77;
        }
        // With a single monster at 0,77 the two face each other on the same row, 116 pixels apart.
        this.originX = 116;
        this.originY = 77;
    }

    /**
     * Draws one battle frame and advances the fight. It paints the backdrop and status, consumes
     * at most one input flag, checks for victory or defeat, then draws and steps the current
     * state. Every animation relies on repeated calls, one step per call.
     */
    public final void paintBattle(Graphics g) {
        // Resets the clip to the full screen before clearing, since earlier frames leave smaller
        // clips set.
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        g.setFont(MenuCanvas.font);
        // Backdrop and the map image at y 104 are drawn first, so every state draws over them.
        g.drawImage(this.backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.heroImage, 0, 104, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(this.monsterName, 5, 5, Graphics.TOP | Graphics.LEFT);
        // Shown as 0 once below zero, since overkill leaves column 4 negative.
        g.drawString(new StringBuffer(statLabels[1]).append(this.monsters[0][4] > 0 ? this.monsters[0][4] : 0).toString(), 5, 25, Graphics.TOP | Graphics.LEFT);
        g.drawString(statLabels[0], 90, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer(statLabels[1]).append(this.game.hp > 0 ? this.game.hp : 0).toString(), 90, 20, Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer(statLabels[2]).append(this.game.mp > 0 ? this.game.mp : 0).toString(), 90, 38, Graphics.TOP | Graphics.LEFT);

        // Only one of up, down and action is handled per frame, in that order, and each flag is
        // cleared as it is consumed.
        if (this.game.upHeld) {
            this.game.upHeld = false;
            if (this.state == 1) {
                // With mp 1 or less the magic row is skipped, so the cursor toggles between rows 0
                // and 2.
                if (this.game.mp <= 1) {
                    this.cursor = this.cursor == 0 ? (byte) 2 : 0;
                } else {
                    this.cursor--;
                    this.cursor = this.cursor < 0 ? 2 : this.cursor;
                }
            } else if (this.state == 3) {
                // With two monsters the cursor moves and then lands on a living one: wrapping up
                // from 0 picks 1 if monster 1 lives, else stays 0; moving to 0 keeps 0 if monster
                // 0 lives, else 1. With one monster the target stays 0.
                if (this.monsters.length > 1) {
                    this.cursor--;
                    if (this.cursor < 0) {
                        if (this.monsters[1][4] > 0) {
                            this.cursor = 1;
                        } else {
                            this.cursor = 0;
                        }
                    } else if (this.monsters[0][4] > 0) {
                        this.cursor = 0;
                    } else {
                        this.cursor = 1;
                    }
                }
            } else if (this.state == 6) {
                // The spell range follows mp: 2 or 3 pins row 0, 4 to 6 allows rows 0 to 3 with
                // wrapping from 0 to 3, and above 6 allows all six rows.
                if (this.game.mp > 1 && this.game.mp < 4) {
                    this.cursor = 0;
                } else {
                    this.cursor--;
                    if (this.game.mp > 3 && this.game.mp < 7) {
                        this.cursor = this.cursor < 0 ? (byte) (spellNames.length - 3) : this.cursor;
                    }
                    if (this.game.mp > 6) {
                        this.cursor = this.cursor < 0 ? (byte) (spellNames.length - 1) : this.cursor;
                    }
                }
            } else if (this.state == 2) {
                // In the inventory state the flag is set back, leaving the press pending rather
                // than consuming it here.
                this.game.upHeld = true;
            }
        } else if (this.game.downHeld) {
            this.game.downHeld = false;
            // Mirrors the up handling; with mp 1 or less row 1 is again skipped.
            if (this.state == 1) {
                if (this.game.mp <= 1) {
                    this.cursor = this.cursor == 0 ? (byte) 2 : 0;
                } else {
                    this.cursor++;
                    this.cursor = this.cursor > 2 ? 0 : this.cursor;
                }
            } else if (this.state == 3) {
                if (this.monsters.length > 1) {
                    this.cursor++;
                    if (this.cursor > 1) {
                        if (this.monsters[0][4] > 0) {
                            this.cursor = 0;
                        } else {
                            this.cursor = 1;
                        }
                    } else if (this.monsters[1][4] > 0) {
                        this.cursor = 1;
                    } else {
                        this.cursor = 0;
                    }
                }
            } else if (this.state == 6) {
                if (this.game.mp > 1 && this.game.mp < 4) {
                    this.cursor = 0;
                } else {
                    this.cursor++;
                    if (this.game.mp > 3 && this.game.mp < 7) {
                        this.cursor = this.cursor > spellNames.length - 3 ? 0 : this.cursor;
                    }
                    if (this.game.mp > 6) {
                        this.cursor = this.cursor > spellNames.length - 1 ? 0 : this.cursor;
                    }
                }
            } else if (this.state == 2) {
                this.game.downHeld = true;
            }
        } else if (this.game.actionPressed) {
            this.game.actionPressed = false;
            // Action confirms the current choice; its effect depends on state.
            switch (this.state) {
                case 1:
                    // Attack goes to target choice with cursor kept at 0, which is both the attack
                    // row and the first monster index.
                    if (this.cursor == 0) {
                        this.state = 3;
                        break;
                    }
                    // Magic resets the cursor for the spell list and raises usingMagic so the
                    // later target confirm starts a spell instead of melee.
                    if (this.cursor == 1) {
                        this.cursor = 0;
                        this.usingMagic = true;
                        this.state = 6;
                        break;
                    }
                    if (this.cursor == 2) {
                        this.cursor = 0;
                        this.state = 2;
                    }
                    break;
                case 3:
                    // Confirming a target clears usingMagic, so the next attack chosen from the
                    // menu is melee again.
                    if (this.usingMagic) {
                        this.state = 5;
                        this.usingMagic = false;
                        break;
                    }
                    this.state = 4;
                    break;
                case 6:
                    // Spells 0 to 2 need a target: the spell index moves to savedCursor and cursor
                    // becomes the target index. Spells 3 to 5 hit every monster, so they skip
                    // target choice and start at once.
                    if (this.cursor < 3) {
                        this.savedCursor = this.cursor;
                        this.cursor = 0;
                        this.state = 3;
                        break;
                    }
                    this.usingMagic = false;
                    this.savedCursor = this.cursor;
                    this.state = 5;
                    break;
                case 2:
                    // As with up and down, the press is left pending in the inventory state.
                    this.game.actionPressed = true;
                    break;
                case 52:
                    // Confirming the victory screen ends the battle: battle sprites are released,
                    // overworld sprites reloaded, state reset to 1 for the next fight and
                    // game.state set to 1. It returns at once, so nothing else of the battle is
                    // drawn this frame.
                    this.heroImage = null;
                    this.backdropImage = null;
                    this.heroAttackImage = null;
                    this.monsterImage = null;
                    this.magicImage = null;
                    this.state = 1;
                    AdventureCanvas.heroImage = AdventureCanvas.loadImage("hero");
                    AdventureCanvas.npcImage = AdventureCanvas.loadImage("npc");
                    this.game.state = 1;
                    if (RpgMidlet.soundOn) {
                        RpgMidlet.menuCanvas.startMusic();
                    }
                    return;
            }
        }
        // Runs every frame after input: state 52 once every monster has 0 or fewer hit points. The
        // hero check follows and overrides it, so if both are true in the same frame, state 50
        // wins.
        if (this.monsters[0][4] <= 0) {
            if (this.monsters.length == 2) {
                if (this.monsters[1][4] <= 0) {
                    this.state = 52;
                }
            } else {
                this.state = 52;
            }
        }
        if (this.game.hp <= 0) {
            this.state = 50;
        }
        // Transitions set above take effect in this same frame.
        switch (this.state) {
            case 1:
                drawMonsters(g);
                drawHero(g);
                AdventureCanvas.drawFrame(g, 70, 65, 60, 60);
                g.setClip(0, 0, 176, 208);
                g.setColor(0xffffff);
                // The highlighted row is drawn red and the colour is reset to white after each
                // row.
                for (int i = 0; i < battleMenu.length; i++) {
                    if (this.cursor == i) {
                        g.setColor(0xff0000);
                    }
                    g.drawString(battleMenu[i], 77, 73 + i * 15, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xffffff);
                }
                break;

            case 2:
                // Entering the inventory clears every counter, so no animation resumes afterwards.
                this.frameCount = 0;
                this.animStep = 0;
                this.cursor = 0;
                this.savedCursor = 0;
                this.game.inventoryScreen.paintInventory(g);
                break;
            case 3:
                drawMonsters(g);
                drawHero(g);
                g.setClip(0, 0, 176, 208);
                g.setColor(0xff0000);
                // Red marker pointing down at the target, 30 to 38 pixels right of its x and 15 to
                // 5 pixels above it.
                g.fillTriangle(this.monsters[this.cursor][0] + 30, this.monsters[this.cursor][1] - 15, this.monsters[this.cursor][0] + 38, this.monsters[this.cursor][1] - 15, this.monsters[this.cursor][0] + 34, this.monsters[this.cursor][1] - 5);
                break;
            case 4:
                // Melee uses animStep 0 for one wind-up frame and then stays at 1; any larger
                // value restarts at the wind-up frame.
                if (this.animStep > 1) {
                    this.animStep = 0;
                }
                switch (this.animStep) {
                    case 0:
                        drawMonsters(g);
                        // Wind-up frame drawn 20 pixels left of and 40 above the anchor.
                        g.setClip(this.originX - 20, this.originY - 40, 60, 60);
                        // Sprites are horizontal strips of 60 px frames. Drawing the image shifted
                        // left by 60, 120 or 180 inside a 60x60 clip shows the second, third or
                        // fourth frame.
                        g.drawImage(this.heroAttackImage, (this.originX - 20) - 60, this.originY - 40, Graphics.TOP | Graphics.LEFT);
                        this.animStep++;
                        break;
                    case 1:
                        // Impact phase: other monsters stand idle, the target shows its hit frame
                        // and the hero's strike frame is drawn in the cell just right of it.
                        for (int i = 0; i < this.monsters.length; i++) {
                            if (i != this.cursor) {
                                g.setClip(this.monsters[i][0], this.monsters[i][1], 60, 60);
                                g.drawImage(this.monsterImage, this.monsters[i][0], this.monsters[i][1], Graphics.TOP | Graphics.LEFT);
                            }
                        }

                        g.setClip(this.monsters[this.cursor][0], this.monsters[this.cursor][1], 60, 60);
                        g.drawImage(this.monsterImage, this.monsters[this.cursor][0] - 180, this.monsters[this.cursor][1], Graphics.TOP | Graphics.LEFT);
                        g.setClip(this.monsters[this.cursor][0] + 60, this.monsters[this.cursor][1], 60, 60);
                        g.drawImage(this.heroAttackImage, this.monsters[this.cursor][0] - 60, this.monsters[this.cursor][1], Graphics.TOP | Graphics.LEFT);
                        this.frameCount++;
                        // The end check comes before the damage step, so frames 1 to 10 show the
                        // label, and the eleventh frame passes to the monster turn with cursor
                        // back at 0.
                        if (this.frameCount > 10) {
                            this.animStep = 0;
                            this.frameCount = 0;
                            this.cursor = 0;
                            this.state = 7;
                            break;
                        }
                        // Damage equals game.attack with no defense term, subtracted once on the
                        // first impact frame; e.g. attack 12 against 45 hit points leaves 33.
                        if (this.frameCount == 1) {
                            this.damage = this.game.attack;
                            this.monsters[this.cursor][4] -= this.damage;
                        }
                        if (this.damage > 0) {
                            g.setClip(0, 0, 176, 208);
                            g.setColor(0xff0000);
                            g.drawString((new StringBuffer("-")).append(this.damage).toString(), this.monsters[this.cursor][0] + 10, this.monsters[this.cursor][1] - 10, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                }
                break;
            case 5:
                // savedCursor chooses the spell. Each spell has a flight phase, one animStep per
                // frame, then an impact phase where frameCount counts ten frames of hit sprites
                // before state 7. Damage and mp cost are applied once, when frameCount becomes 1.
                switch (this.savedCursor) {
                    case 0:
                        switch (this.animStep) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                drawMonsters(g);
                                g.setClip(this.originX, this.originY, 60, 60);
                                g.drawImage(this.heroAttackImage, this.originX - 120, this.originY, Graphics.TOP | Graphics.LEFT);
                                // Each step moves the projectile 18 pixels left and a fifth of the
                                // vertical gap to the target; with the target and originY both at
                                // 77 the gap is 0, so it travels straight.
                                byte stepY = (byte) ((this.monsters[this.cursor][1] - this.originY) / 5);
                                g.setClip(this.originX - 18 * this.animStep, this.originY + stepY * this.animStep, 50, 50);
                                g.drawImage(this.magicImage, this.originX - 18 * this.animStep, this.originY + stepY * this.animStep, Graphics.TOP | Graphics.LEFT);
                                this.animStep++;
                                break;

                            case 5:
                                // animStep stays at 5 through the impact phase; only frameCount
                                // advances.
                                this.frameCount++;
                                g.setClip(this.originX, this.originY, 60, 60);
                                g.drawImage(this.heroAttackImage, this.originX - 120, this.originY, Graphics.TOP | Graphics.LEFT);
                                for (int i = 0; i < this.monsters.length; i++) {
                                    if (i == this.cursor) {
                                        g.setClip(this.monsters[i][0], this.monsters[i][1], 60, 60);
                                        g.drawImage(this.monsterImage, this.monsters[i][0] - 180, this.monsters[i][1], Graphics.TOP | Graphics.LEFT);
                                        continue;
                                    }
                                    g.setClip(this.monsters[i][0], this.monsters[i][1], 60, 60);
                                    g.drawImage(this.monsterImage, this.monsters[i][0], this.monsters[i][1], Graphics.TOP | Graphics.LEFT);
                                }

                                if (this.frameCount > 10) {
                                    this.animStep = 0;
                                    this.state = 7;
                                    this.cursor = 0;
                                    this.savedCursor = 0;
                                    this.frameCount = 0;
                                    return;
                                }
                                if (this.frameCount == 1) {
                                    // Spell 0 costs 2 mp and deals 2*(level+1)+1, e.g. 9 at level
                                    // 3.
                                    this.damage = (byte) (2 * (this.game.level + 1) + 1);
                                    this.monsters[this.cursor][4] -= this.damage;
                                    this.game.mp -= 2;
                                }
                                if (this.damage > 0) {
                                    g.setClip(0, 0, 176, 208);
                                    g.setColor(0xff0000);
                                    g.drawString((new StringBuffer("-")).append(this.damage).toString(), this.monsters[this.cursor][0] + 10, this.monsters[this.cursor][1] - 10, Graphics.TOP | Graphics.LEFT);
                                }
                                break;
                        }
                        return;

                    case 1:
                        if (this.animStep < 7) {
                            drawMonsters(g);
                            g.setClip(this.originX, this.originY, 60, 60);
                            g.drawImage(this.heroAttackImage, this.originX - 120, this.originY, Graphics.TOP | Graphics.LEFT);
                            // Spell 1 falls from the top: x starts at 120 and drops 20 per step,
                            // and y grows by (targetY+60)/7 per step, e.g. 137/7 = 19 for a target
                            // at y 77.
                            byte stepY = (byte) ((this.monsters[this.cursor][1] + 60) / 7);
                            g.setClip(120 - this.animStep * 20, this.animStep * stepY, 50, 50);
                            // Shifted 50 left inside the 50x50 clip, showing the cell right of the
                            // first.
                            g.drawImage(this.magicImage, 120 - this.animStep * 20 - 50, this.animStep * stepY, Graphics.TOP | Graphics.LEFT);
                            this.animStep++;
                            break;
                        }

                        // Flight ends after seven steps; animStep then stays at 7 for the impact
                        // phase.
                        if (this.animStep == 7) {
                            this.frameCount++;
                            g.setClip(this.originX, this.originY, 60, 60);
                            g.drawImage(this.heroAttackImage, this.originX - 120, this.originY, Graphics.TOP | Graphics.LEFT);
                            for (int i = 0; i < this.monsters.length; i++) {
                                if (i == this.cursor) {
                                    g.setClip(this.monsters[i][0], this.monsters[i][1], 60, 60);
                                    g.drawImage(this.monsterImage, this.monsters[i][0] - 180, this.monsters[i][1], Graphics.TOP | Graphics.LEFT);
                                    continue;
                                }
                                g.setClip(this.monsters[i][0], this.monsters[i][1], 60, 60);
                                g.drawImage(this.monsterImage, this.monsters[i][0], this.monsters[i][1], Graphics.TOP | Graphics.LEFT);
                            }

                            if (this.frameCount > 10) {
                                this.frameCount = 0;
                                this.animStep = 0;
                                this.cursor = 0;
                                this.savedCursor = 0;
                                this.state = 7;
                            } else {
                                if (this.frameCount == 1) {
                                    // Spells 1 and 2 both cost 3 mp and deal 3*(level+1)+3, e.g.
                                    // 12 at level 2.
                                    this.damage = (byte) (3 * (this.game.level + 1) + 3);
                                    this.monsters[this.cursor][4] -= this.damage;
                                    this.game.mp -= 3;
                                }
                                if (this.damage > 0) {
                                    g.setClip(0, 0, 176, 208);
                                    g.setColor(0xff0000);
                                    g.drawString((new StringBuffer("-")).append(this.damage).toString(), this.monsters[this.cursor][0] + 10, this.monsters[this.cursor][1] - 10, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        break;

                    case 2:
                        if (this.animStep < 7) {

                            drawMonsters(g);
                            g.setClip(this.originX, this.originY, 60, 60);
                            g.drawImage(this.heroAttackImage, this.originX - 120, this.originY, Graphics.TOP | Graphics.LEFT);
                            // Spell 2 flies from the hero like spell 0 but over seven steps, and
                            // its y offset of -50 shows the cell below the first.
                            byte stepY = (byte) ((this.monsters[this.cursor][1] - this.originY) / 7);
                            g.setClip(this.originX - 18 * this.animStep, this.originY + stepY * this.animStep, 50, 50);
                            g.drawImage(this.magicImage, this.originX - 18 * this.animStep, this.originY + stepY * this.animStep - 50, Graphics.TOP | Graphics.LEFT);
                            this.animStep++;
                            break;
                        }

                        if (this.animStep == 7) {
                            this.frameCount++;
                            g.setClip(this.originX, this.originY, 60, 60);
                            g.drawImage(this.heroAttackImage, this.originX - 120, this.originY, Graphics.TOP | Graphics.LEFT);
                            for (int i = 0; i < this.monsters.length; i++) {
                                if (i == this.cursor) {
                                    g.setClip(this.monsters[i][0], this.monsters[i][1], 60, 60);
                                    g.drawImage(this.monsterImage, this.monsters[i][0] - 180, this.monsters[i][1], Graphics.TOP | Graphics.LEFT);
                                    continue;
                                }
                                g.setClip(this.monsters[i][0], this.monsters[i][1], 60, 60);
                                g.drawImage(this.monsterImage, this.monsters[i][0], this.monsters[i][1], Graphics.TOP | Graphics.LEFT);
                            }

                            if (this.frameCount > 10) {
                                this.frameCount = 0;
                                this.animStep = 0;
                                this.cursor = 0;
                                this.savedCursor = 0;
                                this.state = 7;
                            } else {
                                if (this.frameCount == 1) {
                                    this.damage = (byte) (3 * (this.game.level + 1) + 3);
                                    this.monsters[this.cursor][4] -= this.damage;
                                    this.game.mp -= 3;
                                }
                                if (this.damage > 0) {
                                    g.setClip(0, 0, 176, 208);
                                    g.setColor(0xff0000);
                                    g.drawString((new StringBuffer("-")).append(this.damage).toString(), this.monsters[this.cursor][0] + 10, this.monsters[this.cursor][1] - 10, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        break;
                    case 3:
                        if (this.animStep < 7) {
                            drawMonsters(g);
                            g.setClip(this.originX, this.originY, 60, 60);
                            g.drawImage(this.heroAttackImage, this.originX - 120, this.originY, Graphics.TOP | Graphics.LEFT);
                            // Three projectiles sweep left 15 pixels per step, on rows 30 below,
                            // 30 above and 90 below the anchor.
                            g.setClip((this.originX - 15) - 15 * this.animStep, this.originY + 30, 50, 50);
                            g.drawImage(this.magicImage, (this.originX - 15) - 15 * this.animStep, this.originY + 30, Graphics.TOP | Graphics.LEFT);
                            g.setClip((this.originX + 15) - 15 * this.animStep, this.originY - 30, 50, 50);
                            g.drawImage(this.magicImage, (this.originX + 15) - 15 * this.animStep, this.originY - 30, Graphics.TOP | Graphics.LEFT);
                            g.setClip((this.originX + 15) - 15 * this.animStep, this.originY + 90, 50, 50);
                            g.drawImage(this.magicImage, (this.originX + 15) - 15 * this.animStep, this.originY + 90, Graphics.TOP | Graphics.LEFT);
                            this.animStep++;
                        } else if (this.animStep == 7) {
                            this.frameCount++;
                            g.setClip(this.originX, this.originY, 60, 60);
                            g.drawImage(this.heroAttackImage, this.originX - 120, this.originY, Graphics.TOP | Graphics.LEFT);
                            // Area spells draw every monster in its hit frame, since this loop
                            // does not check hit points.
                            for (int i = 0; i < this.monsters.length; i++) {
                                g.setClip(this.monsters[i][0], this.monsters[i][1], 60, 60);
                                g.drawImage(this.monsterImage, this.monsters[i][0] - 180, this.monsters[i][1], Graphics.TOP | Graphics.LEFT);
                            }

                            if (this.frameCount > 10) {
                                this.frameCount = 0;
                                this.animStep = 0;
                                this.cursor = 0;
                                this.savedCursor = 0;
                                this.state = 7;
                            } else {
                                if (this.frameCount == 1) {
                                    // Spell 3 costs 4 mp and deals 3*(level+1)+4 to monster 0 and
                                    // to monster 1 if still alive, e.g. 10 each at level 1.
                                    this.damage = (byte) (3 * (this.game.level + 1) + 4);
                                    this.monsters[0][4] -= this.damage;
                                    if (this.monsters.length == 2 && this.monsters[1][4] > 0) {
                                        this.monsters[1][4] -= this.damage;
                                    }
                                    this.game.mp -= 4;
                                }
                                g.setClip(0, 0, 176, 208);
                                g.setColor(0xff0000);
                                if (this.damage > 0) {
                                    g.drawString((new StringBuffer("-")).append(this.damage).toString(), this.monsters[0][0] + 10, this.monsters[0][1] - 10, Graphics.TOP | Graphics.LEFT);
                                    if (this.monsters.length == 2 && this.monsters[1][4] > 0) {
                                        g.drawString((new StringBuffer("-")).append(this.damage).toString(), this.monsters[1][0] + 10, this.monsters[1][1] - 10, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                        }
                        break;
                    case 4:
                        if (this.animStep < 10) {
                            drawMonsters(g);
                            g.setClip(this.originX, this.originY, 60, 60);
                            g.drawImage(this.heroAttackImage, this.originX - 120, this.originY, Graphics.TOP | Graphics.LEFT);
                            // Four projectiles descend 13 pixels per step over ten steps while
                            // drifting 8 or 10 pixels left per step, each using the cell right of
                            // the first.
                            g.setClip(120 - this.animStep * 10, -70 + this.animStep * 13, 50, 50);
                            g.drawImage(this.magicImage, 120 - this.animStep * 10 - 50, -70 + this.animStep * 13, Graphics.TOP | Graphics.LEFT);
                            g.setClip(60 - this.animStep * 8, -80 + this.animStep * 13, 50, 50);
                            g.drawImage(this.magicImage, 60 - this.animStep * 8 - 50, -80 + this.animStep * 13, Graphics.TOP | Graphics.LEFT);
                            g.setClip(80 - this.animStep * 8, this.animStep * 13, 50, 50);
                            g.drawImage(this.magicImage, 80 - this.animStep * 8 - 50, this.animStep * 13, Graphics.TOP | Graphics.LEFT);
                            g.setClip(150 - this.animStep * 10, this.animStep * 13, 50, 50);
                            g.drawImage(this.magicImage, 150 - this.animStep * 10 - 50, this.animStep * 13, Graphics.TOP | Graphics.LEFT);
                            this.animStep++;
                        } else if (this.animStep == 10) {
                            this.frameCount++;
                            // screen shake
                            if (this.frameCount < 2) {
                                // The shift follows frameCount: 1 moves by (-15,0), 2 to 4 by
                                // (0,10), 5 and 6 by (10,15), and later frames are not shifted.
                                g.translate(-15, 0);
                            } else if (this.frameCount >= 2 && this.frameCount < 5) {
                                g.translate(0, 10);
                            } else if (this.frameCount >= 5 && this.frameCount < 7) {
                                g.translate(10, 15);
                            }
                            g.setClip(this.originX, this.originY, 60, 60);
                            g.drawImage(this.heroAttackImage, this.originX - 120, this.originY, Graphics.TOP | Graphics.LEFT);
                            for (int i = 0; i < this.monsters.length; i++) {
                                g.setClip(this.monsters[i][0], this.monsters[i][1], 60, 60);
                                g.drawImage(this.monsterImage, this.monsters[i][0] - 180, this.monsters[i][1], Graphics.TOP | Graphics.LEFT);
                            }

                            // Undoes exactly the shift applied above, so the damage labels are
                            // drawn at unshifted positions.
                            if (this.frameCount < 2) {
                                g.translate(15, 0);
                            } else if (this.frameCount >= 2 && this.frameCount < 5) {
                                g.translate(0, -10);
                            } else if (this.frameCount >= 5 && this.frameCount < 7) {
                                g.translate(-10, -15);
                            }
                            if (this.frameCount > 10) {
                                this.frameCount = 0;
                                this.animStep = 0;
                                this.cursor = 0;
                                this.savedCursor = 0;
                                this.state = 7;
                            } else {
                                if (this.frameCount == 1) {
                                    // Spell 4 costs 5 mp and deals 4*(level+1)+3 to monster 0 and
                                    // to a living monster 1, e.g. 15 at level 2.
                                    this.damage = (byte) (4 * (this.game.level + 1) + 3);
                                    this.monsters[0][4] -= this.damage;
                                    if (this.monsters.length == 2 && this.monsters[1][4] > 0) {
                                        this.monsters[1][4] -= this.damage;
                                    }
                                    this.game.mp -= 5;
                                }
                                if (this.damage > 0) {
                                    g.setClip(0, 0, 176, 208);
                                    g.setColor(0xff0000);
                                    g.drawString((new StringBuffer("-")).append(this.damage).toString(), this.monsters[0][0] + 10, this.monsters[0][1] - 10, Graphics.TOP | Graphics.LEFT);
                                    if (this.monsters.length == 2 && this.monsters[1][4] > 0) {
                                        g.drawString((new StringBuffer("-")).append(this.damage).toString(), this.monsters[1][0] + 10, this.monsters[1][1] - 10, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                        }
                        break;
                    case 5:
                        if (this.animStep < 10) {
                            drawMonsters(g);
                            g.setClip(this.originX, this.originY, 60, 60);
                            g.drawImage(this.heroAttackImage, this.originX - 120, this.originY, Graphics.TOP | Graphics.LEFT);
                            // Three projectiles move 10 pixels left per step, two descending 5 per
                            // step and one rising 8 per step, using the cell below the first.
                            g.setClip(this.originX - 10 - this.animStep * 10, this.originY + this.animStep * 5, 50, 50);
                            g.drawImage(this.magicImage, this.originX - 10 - this.animStep * 10, this.originY + this.animStep * 5 - 50, Graphics.TOP | Graphics.LEFT);
                            g.setClip(this.originX + 10 - this.animStep * 10, this.originY - 30 + this.animStep * 5, 50, 50);
                            g.drawImage(this.magicImage, this.originX + 10 - this.animStep * 10, this.originY - 30 + this.animStep * 5 - 50, Graphics.TOP | Graphics.LEFT);
                            g.setClip(this.originX + 10 - this.animStep * 10, this.originY + 50 - this.animStep * 8, 50, 50);
                            g.drawImage(this.magicImage, this.originX + 10 - this.animStep * 10, this.originY + 50 - this.animStep * 8 - 50, Graphics.TOP | Graphics.LEFT);
                            this.animStep++;
                        } else if (this.animStep == 10) {
                            this.frameCount++;
                            // Unlike spell 4, the hero is drawn before the shake translation, so
                            // only the monsters move.
                            g.setClip(this.originX, this.originY, 60, 60);
                            g.drawImage(this.heroAttackImage, this.originX - 120, this.originY, Graphics.TOP | Graphics.LEFT);
                            if (this.frameCount < 2) {
                                g.translate(-15, 0);
                            } else if (this.frameCount >= 2 && this.frameCount < 5) {
                                g.translate(0, 10);
                            } else if (this.frameCount >= 5 && this.frameCount < 7) {
                                g.translate(10, 15);
                            }
                            for (int i = 0; i < this.monsters.length; i++) {
                                g.setClip(this.monsters[i][0], this.monsters[i][1], 60, 60);
                                g.drawImage(this.monsterImage, this.monsters[i][0] - 180, this.monsters[i][1], Graphics.TOP | Graphics.LEFT);
                            }

                            if (this.frameCount < 2) {
                                g.translate(15, 0);
                            } else if (this.frameCount >= 2 && this.frameCount < 5) {
                                g.translate(0, -10);
                            } else if (this.frameCount >= 5 && this.frameCount < 7) {
                                g.translate(-10, -15);
                            }
                            if (this.frameCount > 10) {
                                this.frameCount = 0;
                                this.animStep = 0;
                                this.cursor = 0;
                                this.savedCursor = 0;
                                this.state = 7;
                            } else {
                                if (this.frameCount == 1) {
                                    // Spell 5 also costs 5 mp but deals one more than spell 4:
                                    // 4*(level+1)+4, e.g. 16 at level 2.
                                    this.damage = (byte) (4 * (this.game.level + 1) + 4);
                                    this.monsters[0][4] -= this.damage;
                                    if (this.monsters.length == 2 && this.monsters[1][4] > 0) {
                                        this.monsters[1][4] -= this.damage;
                                    }
                                    this.game.mp -= 5;
                                }
                                if (this.damage > 0) {
                                    g.setClip(0, 0, 176, 208);
                                    g.setColor(0xff0000);
                                    g.drawString((new StringBuffer("-")).append(this.damage).toString(), this.monsters[0][0] + 10, this.monsters[0][1] - 10, Graphics.TOP | Graphics.LEFT);
                                    if (this.monsters.length == 2 && this.monsters[1][4] > 0) {
                                        g.drawString((new StringBuffer("-")).append(this.damage).toString(), this.monsters[1][0] + 10, this.monsters[1][1] - 10, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                        }
                        break;
                }
                break;

            case 6:
                drawMonsters(g);
                drawHero(g);
                AdventureCanvas.drawFrame(g, 70, 50, 60, 100);
                g.setClip(0, 0, 176, 208);
                g.setColor(0xffffff);
                // All six rows are listed even when mp limits how far the cursor can move.
                for (int i = 0; i < spellNames.length; i++) {
                    if (this.cursor == i) {
                        g.setColor(0xff0000);
                    }
                    g.drawString(spellNames[i], 77, 58 + i * 15, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xffffff);
                }

                break;

            case 7:
                // Only monster 0 attacks, and only while alive; if it is dead, control moves on at
                // once.
                if (this.monsters[0][4] > 0) {
                    if (this.animStep < 4) {
                        drawHero(g);
                        if (this.monsters.length == 2 && this.monsters[1][4] > 0) {
                            g.setClip(this.monsters[1][0], this.monsters[1][1], 60, 60);
                            g.drawImage(this.monsterImage, this.monsters[1][0], this.monsters[1][1], Graphics.TOP | Graphics.LEFT);
                        }
                        // Each of four steps covers a quarter of the gap to a point 20 left of the
                        // hero; with the monster at 0,77 and the hero at 116,77, stepX is
                        // (116-0-20)>>2 = 24 and stepY 0, so it appears at x 24, 48, 72 and 96.
                        short stepX = (short) (this.originX - this.monsters[0][0] - 20 >> 2);
                        short stepY = (short) (this.originY - this.monsters[0][1] >> 2);
                        g.setClip(this.monsters[0][0] + stepX * (this.animStep + 1), this.monsters[0][1] + stepY * (this.animStep + 1), 60, 60);
                        // The -60 shift shows the monster's second frame while it approaches.
                        g.drawImage(this.monsterImage, (this.monsters[0][0] + stepX * (this.animStep + 1)) - 60, this.monsters[0][1] + stepY * (this.animStep + 1), Graphics.TOP | Graphics.LEFT);
                        this.animStep++;
                        break;
                    }
                    if (this.animStep == 4) {
                        if (this.monsters.length == 2 && this.monsters[1][4] > 0) {
                            g.setClip(this.monsters[1][0], this.monsters[1][1], 60, 60);
                            g.drawImage(this.monsterImage, this.monsters[1][0], this.monsters[1][1], Graphics.TOP | Graphics.LEFT);
                        }
                        // Strike frame: the hero in its fourth frame and the monster in its third
                        // frame, drawn in the 60-pixel cell just left of the hero.
                        g.setClip(this.originX, this.originY, 60, 60);
                        g.drawImage(this.heroAttackImage, this.originX - 180, this.originY, Graphics.TOP | Graphics.LEFT);
                        g.setClip(this.originX - 60, this.originY, 60, 60);
                        g.drawImage(this.monsterImage, this.originX - 180, this.originY, Graphics.TOP | Graphics.LEFT);
                        this.frameCount++;
                        // Frames 1 to 4 show the hit; on frame 5 the counters reset and the next
                        // turn begins.
                        if (this.frameCount < 5) {
                            if (this.frameCount == 1) {
                                // Monster attack minus half the hero defense when that exceeds 2,
                                // otherwise 3; e.g. attack 8 and defense 6 give 8-3 = 5, while
                                // attack 4 and defense 6 give 1, so 3.
                                this.damage = (byte) (this.monsters[0][2] - (this.game.defense >> 1) > 2 ? this.monsters[0][2] - (this.game.defense >> 1) : 3);
                                // A byte cast that wraps below zero is clamped to 0.
                                if (this.damage < 0) {
                                    this.damage = 0;
                                }
                                this.game.hp -= this.damage;
                            }
                            if (this.damage > 0) {
                                g.setClip(0, 0, 176, 208);
                                g.setColor(0xff0000);
                                g.drawString((new StringBuffer("-")).append(this.damage).toString(), this.originX + 10, this.originY - 10, Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            this.animStep = 0;
                            this.frameCount = 0;
                            // With two monsters the next state is 18, otherwise the command menu.
                            if (this.monsters.length == 2) {
                                this.state = 18;
                            } else {
                                this.state = 1;
                            }
                        }
                    }
                } else {
                    this.animStep = 0;
                    this.frameCount = 0;
                    if (this.monsters.length == 2) {
                        this.state = 18;
                    } else {
                        this.state = 1;
                    }
                }
                break;

            case 50:
                // Hero down: counters and battle sprites are cleared, overworld sprites reloaded
                // and game.state set to 51; the battle state itself stays 50.
                this.frameCount = 0;
                this.animStep = 0;
                this.cursor = 0;
                this.savedCursor = 0;
                this.heroImage = null;
                this.backdropImage = null;
                this.heroAttackImage = null;
                this.monsterImage = null;
                this.magicImage = null;
                AdventureCanvas.heroImage = AdventureCanvas.loadImage("hero");
                AdventureCanvas.npcImage = AdventureCanvas.loadImage("npc");
                this.game.state = 51;
                break;

            case 52:
                // Victory screen, drawn every frame until action is pressed; it lists the monster
                // count, experience and gold.
                this.animStep = 0;
                this.cursor = 0;
                this.savedCursor = 0;
                drawHero(g);
                AdventureCanvas.drawFrame(g, 0, 0, 176, 208);
                g.setClip(0, 0, 176, 208);
                g.setFont(MenuCanvas.font);
                g.setColor(0xffffff);
                g.drawString("\u6218\u6597\u80dc\u5229", 40, 50, Graphics.TOP | Graphics.LEFT);
                g.drawString((new StringBuffer("\u6740\u602a\u6570\u91cf: ")).append(this.monsters.length).toString(), 40, 70, Graphics.TOP | Graphics.LEFT);
                g.drawString((new StringBuffer("\u83b7\u5f97\u7ecf\u9a8c: ")).append(this.expGain).toString(), 40, 90, Graphics.TOP | Graphics.LEFT);
                g.drawString((new StringBuffer("\u83b7\u5f97\u91d1\u5e01: ")).append(this.goldGain).toString(), 40, 110, Graphics.TOP | Graphics.LEFT);
                // Pays the rewards once: damage lands only when frameCount is 1, and this state is
                // reached the next frame with frameCount still non-zero. It is forced to 2, the
                // payout runs and frameCount drops to 0, so later frames skip the payout.
                if ((this.frameCount != 0) && (this.frameCount != 2)){
                    this.frameCount = 2;
                }

                if (this.frameCount == 2) {
                    this.frameCount = 0;
                    this.game.gold += this.goldGain;
                    this.game.experience += this.expGain;
                    this.leveledUp = false;
                    // At most one level per victory, and only while level is 20 or less; leftover
                    // experience is discarded. E.g. level 1 with 10 needed and 12 earned becomes
                    // level 2 with 0 experience and 15 needed.
                    if (this.game.experience >= this.game.experienceNeeded && this.game.level <= 20) {
                        this.game.level++;
                        this.game.experience = 0;
                        this.game.experienceNeeded = (short) (5 * (this.game.level + 1));
                        this.game.attack += 2;
                        this.game.defense += 2;
                        this.game.maxHp += 5;
                        this.game.maxMp += 5;
                        this.leveledUp = true;
                    }

                    // clear the defeated monster's tiles around the hero
                    switch (this.game.mapId) {
                        // Scans the 5x5 tiles centred on the hero, tileX-2 to tileX+2, so the hero
                        // must be at least two tiles from the map edge; cells holding 80 on map 2,
                        // 81 on map 3 or 82 on map 4 are set to 0.
                        case 2:
                            for (int i = 0; i < 5; i++) {
                                for (int j = 0; j < 5; j++) {
                                    if (AdventureCanvas.collisionMap[(this.game.tileX - 2) + i][(this.game.tileY - 2) + j] != 80) {
                                        continue;
                                    }
                                    AdventureCanvas.collisionMap[(this.game.tileX - 2) + i][(this.game.tileY - 2) + j] = 0;
                                }

                            }

                            break;

                        case 3:
                            for (int i = 0; i < 5; i++) {
                                for (int j = 0; j < 5; j++) {
                                    if (AdventureCanvas.collisionMap[(this.game.tileX - 2) + i][(this.game.tileY - 2) + j] != 81) {
                                        continue;
                                    }
                                    AdventureCanvas.collisionMap[(this.game.tileX - 2) + i][(this.game.tileY - 2) + j] = 0;
                                }

                            }

                            break;

                        case 4:
                            for (int i = 0; i < 5; i++) {
                                for (int j = 0; j < 5; j++) {
                                    if (AdventureCanvas.collisionMap[(this.game.tileX - 2) + i][(this.game.tileY - 2) + j] != 82) {
                                        continue;
                                    }
                                    AdventureCanvas.collisionMap[(this.game.tileX - 2) + i][(this.game.tileY - 2) + j] = 0;
                                }

                            }

                            break;
                        case 5:
                            // Map 5 clears one fixed cell instead of scanning around the hero.
                            AdventureCanvas.collisionMap[14][25] = 0;
                            break;

                    }
                }
                // Drawn below a divider on each frame after the payout while leveledUp stays true.
                if (this.leveledUp) {
                    g.setColor(0xffffff);
                    g.drawLine(10, 130, 166, 130);
                    g.setColor(0xff0000);
                    g.drawString((new StringBuffer("\u7ea7\u522b\u63d0\u5347\u81f3:")).append(this.game.level).toString(), 40, 140, Graphics.TOP | Graphics.LEFT);
                }
                break;
        }
    }

    /**
     * Draws every living monster in its idle frame; monsters at 0 or fewer hit points are left
     * out.
     */
    private void drawMonsters(Graphics g) {
        for (int i = 0; i < this.monsters.length; i++) {
            if (this.monsters[i][4] > 0) {
                g.setClip(this.monsters[i][0], this.monsters[i][1], 60, 60);
                g.drawImage(this.monsterImage, this.monsters[i][0], this.monsters[i][1], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the hero's standing frame at the anchor, clipped to one 60x60 cell.
     */
    private void drawHero(Graphics g) {
        g.setClip(this.originX, this.originY, 60, 60);
        g.drawImage(this.heroAttackImage, this.originX, this.originY, Graphics.TOP | Graphics.LEFT);
    }
}
