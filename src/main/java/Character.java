import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Character.java — Sprite/actor class for the player (type 0), monsters, and
// named characters (type 10 and up).
public class Character {
    int typeId;            // index into the type tables
    int id;
    String label;          // name drawn above named characters
    int maxHealth;
    int health;            // current HP
    int maxHealthBar;      // reference value for health-bar rendering
    int startX;
    int startY;
    int energy;
    int maxEnergy;
    int frameRows;         // animation frame rows
    int frameCols;         // animation frame columns
    int stepSize;          // pixels per movement step
    int attack;
    int defense;
    int gold;
    int level;
    int exp;
    int shotCount;
    int deltaX;            // position delta applied by setState()
    int deltaY;
    int deltaOffX;         // hit-box offset delta applied by setState()
    int deltaOffY;
    String resourcePrefix;  // file-name prefix of the sprite images
    int weaponType;
    boolean active;         // false = ignored by the hit tests
    static final byte STATE_STAND = 1;
    static final byte STATE_DEATH = 101;
    static final byte STATE_HIT = 102;
    static final byte STATE_NONE = 0;
    static final byte STATE_MOVE = 1;
    public byte prevState;   // state applied by the previous setState() call
    public byte animState = 0;   // current state, also the index into frameImages
    static final int FRAME_SIZE = 0x14;
    int animTicks;          // render ticks since the state was set
    int actionTicks;        // ticks a one-shot animation lasts
    int damageFade = 20;       // fade counter for the "-N" text
    int lastDamage;       // number shown in the "-N" text
    int damageLabelX;       // cached X for the "-N" text
    int statusFade = 20;         // fade counter for status message
    int statusLabelX;            // cached X for status label
    String statusText = "";           // current status message text

    // Color tables for fading text effects
    public static final int[] greenFadeColors = {
        65280, 1440533, 2619687, 4323649, 5831256,
        7207277, 9042310, 10680738, 12384700, 13760721
    };
    public static final int[] redFadeColors = {
        16711680, 16584977, 16584977, 16584977, 16589089,
        16593201, 16597313, 16601425, 16605537, 16609649
    };

    byte[] alternateDirs = new byte[2];  // the two directions stored for diagonal directions
    int moveX;            // X offset moved so far, checked against bounds
    int moveY;            // Y offset moved so far, checked against bounds
    int posX;           // pixel X position relative to the draw origin
    int posY;           // pixel Y position relative to the draw origin
    byte facing;          // current facing direction (1-8), selects the frame row

    Image[] frameImages;    // sprite sheet per state
    Image[] headImages;     // head images (type 10 and up)
    Image[][] weaponImages;   // player's projectile images, per weapon type and facing
    int frameWidth;       // pixels per frame column
    int frameHeight;      // pixels per frame row

    int hitX;          // hit-box X offset from posX
    int hitY;          // hit-box Y offset from posY
    int hitW;          // hit-box width
    int hitH;          // hit-box height

    long seed;
    int animFrame;        // current animation frame index
    int dataPos;           // read cursor into the data table
    boolean hidden;         // true = do not draw


    /**
     * Reads the type's record in a fixed field order, picks the pack that holds the sprite, loads
     * the images for the type, and derives the frame size from them.
     */
    public Character(int typeId, int id) {
        this.id = id;
        this.typeId = typeId;
        this.label = GameCanvas.spriteNames[typeId];
        // Each type has a record of 16-bit values in the data table
        this.dataPos = 2 + typeId * GameCanvas.recordSize;
        // first value is skipped
        readShort();
        // Fields follow the table order after the skipped value. Records start at 2 + typeId *
        // recordSize, so a recordSize of 30 puts type 3 at byte 92.
        this.maxHealth = readShort();
        // health and maxHealthBar share the third value; maxHealth comes from the second.
        this.health = maxHealthBar = readShort();
        // startX and startY share one value, and so do energy and maxEnergy.
        this.startX = startY = readShort();
        this.energy = maxEnergy = readShort();
        this.gold = 100;
        this.frameRows = readShort();
        this.frameCols = readShort();
        this.stepSize = readShort();
        this.attack = readShort();
        this.defense = readShort();
        // hit-box offset X, offset Y, width, height
        this.hitX = readShort();
        this.hitY = readShort();
        this.hitW = readShort();
        this.hitH = readShort();
        this.resourcePrefix = "/" + GameCanvas.spriteFiles[typeId];
        this.hidden = false;
        this.weaponType = 0;
        SpriteSheet pakToUse;
        if (GameCanvas.coPak != null && GameCanvas.coPak.findFrame(this.resourcePrefix + ".png") >= 0) {
            // coPak is available AND contains this character's sprite
            pakToUse = GameCanvas.coPak;
        } else {
            pakToUse = GameCanvas.mapPak;
        }
        if (this.typeId == 0) {
            // Player: two state images plus 4 rows of projectile images
            this.frameImages = new Image[2];
            try {
                this.frameImages[0] = Image.createImage("/m14.png");
                this.frameImages[1] = Image.createImage("/m15.png");
            } catch (Exception e) {
                // silently ignore
            }
            this.weaponImages = new Image[4][4];
            for (int row = 0; row < this.weaponImages.length; row++) {
                this.weaponImages[row] = new Image[4];
                this.weaponImages[row] = GameCanvas.loadCachedFrames(pakToUse, "/sk" + row + "-" + "0.png", 3);
            }
        } else if (this.typeId >= 10) {
            // Named character: body sprite and a separate head image
            this.frameImages = new Image[1];
            this.frameImages[0] = GameCanvas.loadCachedImage(pakToUse, this.resourcePrefix + ".png");
            this.headImages = new Image[1];
            this.headImages[0] = GameCanvas.loadCachedImage(pakToUse, this.resourcePrefix + "Head.png");
        } else if (this.typeId == 17) {
            // Never reached: type 17 is already handled by the branch above
            this.frameImages = new Image[1];
            this.frameImages[0] = GameCanvas.loadCachedImage(pakToUse, this.resourcePrefix + ".png");
        } else {
            // Other types: state image 0 and state image 1 ("f" suffix)
            this.frameImages = new Image[2];
            this.frameImages[0] = GameCanvas.loadCachedImage(pakToUse, this.resourcePrefix + ".png");
            this.frameImages[1] = GameCanvas.loadCachedImage(pakToUse, this.resourcePrefix + "f.png");
        }
        // Frame dimensions: total image size / columns and rows
        this.frameWidth = this.frameImages[0].getWidth() / this.frameCols;
        // frameCols and frameRows must be nonzero: a 96 by 128 sheet with 3 columns and 4 rows
        // gives 32 by 32 frames.
        this.frameHeight = this.frameImages[0].getHeight() / this.frameRows;
        // This leaves animState 0 and facing 2, so the first draw uses state image 0 and frame row
        // 1.
        this.reset();
    }

    // Reads the next big-endian unsigned 16-bit value from the data table;
    // returns 0 when the integrity check fails.
    private int readShort() {
        // On this path dataPos does not advance, so every later read also returns 0.
        if (GameCanvas.checkIntegrity11()) {
            return 0;
        }
        byte b1 = GameCanvas.spriteData[this.dataPos];
        this.dataPos++;
        byte b2 = GameCanvas.spriteData[this.dataPos];
        this.dataPos++;
        // The two bytes form an unsigned value from 0 to 65535, for example 0x01 0x2C gives 300.
        return (b1 & 255) << 8 | b2 & 255;
    }

    public void reset() {
        this.moveY = 0;
        this.moveX = 0;
        this.posY = 0;
        this.posX = 0;
        this.facing = 2;
        this.animState = 0;
        this.prevState = 0;
        this.active = true;
    }

    // Draws the hit-box ellipse, the current frame, and the name, HP bar or fading text.
    public void draw(Graphics g, int offsetX, int offsetY) {
        if (GameCanvas.checkIntegrity11()) {
            return;
        }
        // A hidden character does not advance animTicks, so its one-shot animation pauses.
        if (this.hidden) {
            return;
        }
        int drawX = offsetX + this.posX;
        int drawY = offsetY + this.posY;
        // Animation timing counts draw() calls, not time.
        this.animTicks++;
        // --- Fill a black ellipse over the hit-box area ---
        g.setColor(0);
        g.setClip(drawX + this.hitX, drawY + this.hitY, this.hitW, this.hitH);
        g.fillArc(drawX + this.hitX, drawY + this.hitY, this.hitW, this.hitH, 0, 360);
        // --- Clip to one frame and draw the current animation frame ---
        g.setClip(drawX, drawY, this.frameWidth, this.frameHeight);
        // The sheet is shifted so the clip shows column animFrame % frameCols and row (facing - 1)
        // % frameRows. For example, animFrame 4 with 3 columns gives column 1, and facing 6 with 4
        // rows gives row 1. The anchor 20 is TOP | LEFT.
        g.drawImage(this.frameImages[this.animState], drawX - this.animFrame % this.frameCols * this.frameWidth,
                drawY - (this.facing - 1) % this.frameRows * this.frameHeight, 20);
        // --- Advance / expire the animation ---
        // If actionTicks > 0 a one-shot animation is playing
        if (this.actionTicks > 0) {
            // With actionTicks 3 the frame advances on draws 1 to 3, and the 4th draw returns to
            // state 0; setState accepts that call because animTicks now exceeds actionTicks.
            if (this.animTicks > this.actionTicks) {
                // Animation complete — return to state 0
                this.setState((byte) 0);
            } else {
                // Advance to next animation frame
                this.animFrame++;
            }
        }
        // --- Draw name label, HP bar or fading text ---
        if (this.typeId == 0) {
            // Player uses the status-message fade
            if (this.statusFade < 20) {
                // statusFade starts at 20, which means idle; setting it to 0 starts the effect,
                // and the X position is fixed on that first draw.
                if (this.statusFade == 0) {
                    this.statusLabelX = drawX + (this.frameWidth - GameCanvas.smallFont.stringWidth(this.statusText)) / 2;
                }
                this.statusFade += 2;
                g.setFont(GameCanvas.smallFont);
                // statusFade runs 2, 4 ... 20, so the color index runs 0 to 9 and the text rises 2
                // pixels per draw over ten draws.
                g.setColor(redFadeColors[this.statusFade / 2 - 1]);
                // The frame clip is dropped so text above the sprite is not cut off.
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawString(this.statusText, this.statusLabelX, drawY - GameCanvas.fontAscent - this.statusFade, 20);
                g.setFont(GameCanvas.font);
            }
        } else {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (this.typeId >= 10) {
                // Named characters: draw name tag in yellow above their head
                g.setColor(16776960);
                // The name is centred on the frame width using the regular font.
                g.drawString(this.label, drawX + (this.frameWidth - GameCanvas.font.stringWidth(this.label)) / 2,
                        drawY - GameCanvas.lineHeight - 5, 20);
            } else {
                // Others: draw HP bar above their head
                int maxBarWidth = 20;
                g.setColor(16711680);
                // Width scales with health: 30 of 120 gives 5 of 20 pixels. maxHealthBar must be
                // nonzero.
                g.fillRect(
                        drawX + (this.frameWidth - maxBarWidth) / 2, drawY - 6, this.health * maxBarWidth / this.maxHealthBar, 3
                );
                g.setColor(0);
                // The outline sits one pixel outside the 20 by 3 bar on every side.
                g.drawRect(drawX + (this.frameWidth - maxBarWidth) / 2 - 1, drawY - 7, maxBarWidth + 1, 4);
                // Fading "-N" text above the HP bar
                if (this.damageFade < 20) {
                    if (this.damageFade == 0) {
                        this.damageLabelX = drawX + (this.frameWidth - GameCanvas.smallFont.stringWidth("-" + this.lastDamage)) / 2;
                    }
                    // Works like the status fade: setting damageFade to 0 starts ten draws of
                    // rising, fading text.
                    this.damageFade += 2;
                    g.setFont(GameCanvas.smallFont);
                    g.setColor(greenFadeColors[this.damageFade / 2 - 1]);
                    g.drawString("-" + this.lastDamage, this.damageLabelX, drawY - GameCanvas.fontAscent - this.damageFade, 20);
                    g.setFont(GameCanvas.font);
                }
            }
        }
    }

    // Switches to the given animation state once a running one-shot animation has ended,
    // then shifts the position and hit-box by the state's deltas.
    public void setState(byte newState) {
        if (GameCanvas.checkIntegrity11()) {
            return;
        }
        // Don't restart animation if one is already playing (one-shot guard)
        if (this.animTicks <= this.actionTicks) {
            // Calls made while a one-shot runs are ignored. Right after a switch to state 0 both
            // counters are 0, so the next call is also ignored until draw() has run once.
            return;
        }
        this.animState = newState;
        switch (this.animState) {
            // Negating makes the shared add below undo the shift applied on entering the previous
            // state.
            case 0: // reverse the previous deltas so the character snaps back
                this.actionTicks = 0;
                this.animTicks = 0;
                this.deltaX = -this.deltaX;
                this.deltaY = -this.deltaY;
                this.deltaOffX = -this.deltaOffX;
                this.deltaOffY = -this.deltaOffY;
                if (this.typeId == 0) {
                    this.animFrame = 1;
                    this.frameCols = 3;
                } else if (this.typeId == 9) {
                    this.animFrame = 0;
                    this.frameCols = 1;
                } else {
                    this.animFrame = 0;
                    this.frameCols = 2;
                }
                break;
            // For example, the player gets 3 columns, so actionTicks is 3 and the animation lasts
            // 4 draws.
            case 1: // one-shot animation lasting one tick per frame column
                this.animFrame = 0;
                this.animTicks = 0;
                if (this.typeId == 0) {
                    this.frameCols = 3;
                } else if (this.typeId == 2
                        || this.typeId == 3
                        || this.typeId == 8
                        || this.typeId == 9) {
                    this.frameCols = 1;
                } else {
                    this.frameCols = 2;
                }
                this.actionTicks = this.frameCols;
                // Deltas are only set when coming from state 0
                if (this.prevState == 0) {
                    // Coming from state 1, the previous deltas are reused as they are. Only the
                    // player sets new ones; other types keep their current deltas.
                    switch (this.typeId) {
                    case 0: // player: deltas depend on facing
                        // Facings 5 to 8 leave the deltas unchanged.
                        switch (this.facing) {
                        case 1:
                            this.deltaX = -6;
                            this.deltaY = -4;
                            this.deltaOffX = 6;
                            this.deltaOffY = 4;
                            break;
                        case 2:
                            this.deltaX = -6;
                            this.deltaY = -2;
                            this.deltaOffX = 6;
                            this.deltaOffY = 2;
                            break;
                        case 3:
                            this.deltaX = -12;
                            this.deltaY = -4;
                            this.deltaOffX = 10;
                            this.deltaOffY = 4;
                            break;
                        case 4:
                            this.deltaX = 6;
                            this.deltaY = -4;
                            this.deltaOffX = 0;
                            this.deltaOffY = 4;
                            break;
                        default:
                            break;
                        }
                    default:
                        break;
                    }
                }
                break;
            default:
                break;
        }
        // Apply the deltas to position and hit-box offset
        this.posX += this.deltaX;
        // Runs for every accepted state, including state 0 with its negated deltas.
        this.posY += this.deltaY;
        this.hitX += this.deltaOffX;
        this.hitY += this.deltaOffY;
        // Frame size of the new state's sprite sheet
        this.frameWidth = this.frameImages[this.animState].getWidth() / this.frameCols;
        // animState must index frameImages: types 10 and up have only image 0, and the others have
        // images 0 and 1.
        this.frameHeight = this.frameImages[this.animState].getHeight() / this.frameRows;
        // The next state-1 call checks this to decide whether to set new deltas.
        this.prevState = this.animState;
    }

    // Moves one step in the given direction while the moved offset stays within the bounds.
    public void moveTowards(int direction, int minX, int minY, int maxX, int maxY) {
        // moveY bounds directions 1 and 2, which step posY; moveX bounds 3 and 4, which step posX.
        // The check comes before the step, so moveY 18 with maxY 20 and step 4 ends at 22.
        switch (direction) {
            case 1:
                if (this.moveY < maxY) {
                    this.moveY += this.stepSize;
                    this.stepInDirection(direction);
                }
                break;
            case 2:
                if (this.moveY > minY) {
                    this.moveY -= this.stepSize;
                    this.stepInDirection(direction);
                }
                break;
            case 3:
                if (this.moveX < maxX) {
                    this.moveX += this.stepSize;
                    this.stepInDirection(direction);
                }
                break;
            case 4:
                if (this.moveX > minX) {
                    this.moveX -= this.stepSize;
                    this.stepInDirection(direction);
                }
                break;
            default:
                break;
        }
    }

    // Advances the animation frame and moves the position one step:
    // 1 = +Y, 2 = -Y, 3 = +X, 4 = -X.
    public void stepInDirection(int direction) {
        // Every step advances the frame, so the walk cycle follows the step count.
        this.animFrame++;
        switch (direction) {
            case 1:
                this.posY += this.stepSize;
                break;
            case 2:
                this.posY -= this.stepSize;
                break;
            case 3:
                this.posX += this.stepSize;
                break;
            case 4:
                this.posX -= this.stepSize;
                break;
            default:
                break;
        }
    }

    // True if the point lies inside the hit-box.
    public boolean hitTestHitbox(int mouseX, int mouseY) {
        if (GameCanvas.checkIntegrity3()) {
            return false;
        }
        // Edges are inclusive, so a hit-box hitW wide accepts hitW + 1 columns.
        return this.active
                && mouseX >= this.posX + this.hitX
                && mouseY >= this.posY + this.hitY
                && mouseX <= this.posX + this.hitX + this.hitW
                && mouseY <= this.posY + this.hitY + this.hitH;
    }

    // True if the point lies inside the current frame.
    public boolean containsPoint(int mouseX, int mouseY) {
        // Same inclusive edges as the hit-box test, applied to the whole frame.
        return this.active
                && mouseX >= this.posX
                && mouseY >= this.posY
                && mouseX <= this.posX + this.frameWidth
                && mouseY <= this.posY + this.frameHeight;
    }

    // True if the X value lies within the hit-box's horizontal span.
    public boolean hitTestX(int point) {
        if (GameCanvas.checkIntegrity11()) {
            return false;
        }
        return this.active && point >= this.posX + this.hitX && point <= this.posX + this.hitX + this.hitW;
    }

    // True if the Y value lies within the hit-box's vertical span.
    public boolean hitTestY(int point) {
        return this.active && point >= this.posY + this.hitY && point <= this.posY + this.hitY + this.hitH;
    }

    // In state 0, resets the animation frame to 1.
    public void restartAnimation() {
        if (this.animState == 0) {
            this.animFrame = 1;
        }
    }

    // Sets the facing direction for values 1-8; other values are ignored.
    public void setFacing(int newDirection) {
        // Keeps facing in 1 to 8, so (facing - 1) indexes a row; with 4 rows, facings 5 to 8 reuse
        // rows 0 to 3.
        switch (newDirection) {
            case 1 -> this.facing = 1;
            case 2 -> this.facing = 2;
            case 3 -> this.facing = 3;
            case 4 -> this.facing = 4;
            case 5 -> this.facing = 5;
            case 6 -> this.facing = 6;
            case 7 -> this.facing = 7;
            case 8 -> this.facing = 8;
            default -> { }
        }
    }

    // Sets the opposite facing direction; for diagonals also stores its two component directions.
    public void setDirection(int newDir) {
        // alternateDirs is written only for 5 to 8; for 1 to 4 it keeps its earlier values.
        switch (newDir) {
            case 1 -> this.setFacing(2);
            case 2 -> this.setFacing(1);
            case 3 -> this.setFacing(4);
            case 4 -> this.setFacing(3);
            case 5 -> {
                this.setFacing(8);
                this.alternateDirs[0] = 2;
                this.alternateDirs[1] = 4;
            }
            case 6 -> {
                this.setFacing(7);
                this.alternateDirs[0] = 2;
                this.alternateDirs[1] = 3;
            }
            case 7 -> {
                this.setFacing(6);
                this.alternateDirs[0] = 1;
                this.alternateDirs[1] = 4;
            }
            case 8 -> {
                this.setFacing(5);
                this.alternateDirs[0] = 1;
                this.alternateDirs[1] = 3;
            }
            default -> { }
        }
    }
}
