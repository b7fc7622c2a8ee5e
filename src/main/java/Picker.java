/*
 * Slides a panel onto the screen, holds it while its content plays, then slides it off and writes
 * command into GameCanvas.state. The constructor picks axis and direction from the signs of the
 * velocities, and state and direction share one code: ±2 horizontal, ±1 vertical, 0 idle. update
 * moves the panel until it reaches minX or maxY and goes idle, then scrolls text in the active
 * picker. Once that content has finished, handleKey reverses state and acceleration so update
 * carries the panel off screen and locks it. paint draws one of three layouts chosen by mode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Picker {
    public int posX;
    public int posY;
    public int scrollOffset;
    public int limit;
    /**
     * Only the picker stored here scrolls its text; activate sets it.
     */
    public static Picker active;
    public static final int lineHeight = GameCanvas.lineHeight;
    /**
     * The visible text window is two lines tall.
     */
    public static final int viewHeight = 2 * lineHeight;
    public int minX;
    public int maxY;
    public Image[] images;
    public Image background;
    public String[] items;
    public int pending;
    public int frameCounter;
    public int velocityX;
    public int velocityY;
    public int accelX;
    public int accelY;
    public static final int MODE_ITEMS = 1;
    public static final int SCROLL_BACK = -2;
    public static final int SIZE = 20;
    public static final int TAB_COUNT = 3;
    public static final int SPACING = 20;
    public static final byte MODE_TEXT = 0;
    public static final byte MODE_MENU = 1;
    public static final byte MODE_PANEL = 2;
    public byte mode = 0;
    public static byte defaultMode = 0;
    public static byte altMode = 1;
    /**
     * Compared with altMode when scrolling ends: if equal, finished is set, otherwise wrapped.
     */
    public byte startMode = defaultMode;
    public static final byte DIR_NONE = -1;
    public static final byte STATE_IDLE = 0;
    public static final byte DIR_FORWARD = 1;
    public static final byte DIR_BACK = -2;
    public static final byte DIR_DOUBLE = 2;
    public byte state = -1;
    public byte direction = state;
    public boolean finished = false;
    public boolean locked = false;
    /**
     * Written to GameCanvas.state once the picker has slid fully off screen.
     */
    public byte command = 6;
    /**
     * Selected entry in MODE_ITEMS, from 0 to TAB_COUNT.
     */
    public int cursor;
    public boolean wrapped = false;
    public int extra;

    Picker(Image[] images, String[] items, int posX, int posY, int minX, int maxY, int velocityX, int velocityY, int limit, byte mode) {
        this.images = images;
        this.items = items;
        this.posX = posX;
        this.posY = posY;
        this.minX = minX;
        this.maxY = maxY;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.limit = limit;
        this.mode = mode;
        // Horizontal velocity is checked last, so it overrides the vertical state when both are
        // set; a negative vertical velocity keeps the initial state and direction -1.
        if(this.velocityY < 0) {
            this.accelY = -3;
        } else if(this.velocityY > 0) {
            this.accelY = 20;
            this.state = 1;
            this.direction = 1;
        }
        if(this.velocityX < 0) {
            this.accelX = -20;
            this.state = -2;
            this.direction = -2;
        } else if(this.velocityX > 0) {
            this.accelX = 20;
            this.state = 2;
            this.direction = 2;
        }
    }

    public void update() {
        if(this.locked) return;
        switch(this.state) {
            case -2:
            case 2:
                posX += velocityX;
                velocityX += accelX;
                // Direction -2 slides in leftward and stops at minX. For example, posX 200,
                // velocityX -10 and minX 20 move to 190, 160, 110, 40, then -50, which clamps to
                // 20. After handleKey flips state to 2, the negated acceleration pushes the panel
                // right until it passes screenWidth.
                if(this.direction == -2) {
                    if(state == direction) {
                        if(posX < minX) {
                            posX = minX;
                            state = STATE_IDLE;
                        }
                    } else {
                        if(posX > GameCanvas.screenWidth) {
                            posX = GameCanvas.screenWidth;
                            locked = true;
                            GameCanvas.state = command;
                        }
                    }
                } else {
                    // Mirror case for direction 2: it slides in rightward up to minX, and once
                    // reversed slides out left past -screenWidth.
                    if(state == direction) {
                        if(posX > minX) {
                            posX = minX;
                            state = STATE_IDLE;
                        }
                    } else {
                        if(posX < -GameCanvas.screenWidth) {
                            posX = -GameCanvas.screenWidth;
                            locked = true;
                            GameCanvas.state = command;
                        }
                    }
                }
                break;
            case -1:
            case 1:
                posY += velocityY;
                velocityY += accelY;
                // Same pattern on the vertical axis: direction -1 rises to maxY and, once
                // reversed, falls past screenHeight + limit; direction 1 drops to maxY and, once
                // reversed, rises past -limit.
                if(this.direction == -1) {
                    if(state == direction) {
                        if(posY < maxY) {
                            posY = maxY;
                            state = STATE_IDLE;
                        }
                    } else {
                        if(posY > GameCanvas.screenHeight + limit) {
                            posY = GameCanvas.screenHeight + limit;
                            locked = true;
                            GameCanvas.state = command;
                        }
                    }
                } else {
                    if(state == direction) {
                        if(posY > maxY) {
                            posY = maxY;
                            state = STATE_IDLE;
                        }
                    } else {
                        if(posY < -limit) {
                            posY = -limit;
                            locked = true;
                            GameCanvas.state = command;
                        }
                    }
                }
                break;
            // While idle, a picker without items is finished at once; otherwise the active picker
            // scrolls its text up 2 pixels per frame.
            case 0:
                this.frameCounter++;
                if (items == null) {
                    finished = true;
                }else
                {
                    if(this.frameCounter % 1 == 0){
                        if (active == this)
                        {
                            scrollOffset -= 2;
                            // This runs once the first line has passed the top of the window. Text
                            // taller than the window keeps scrolling until its last line is gone:
                            // with lineHeight 10 and five items it clamps at -50. Shorter text
                            // stops here, and adding the 2 back holds the offset in place.
                            if (-scrollOffset > viewHeight)
                            {
                                if (items.length * lineHeight >= viewHeight){
                                    if (-scrollOffset > items.length * lineHeight){
                                        scrollOffset = -items.length * lineHeight;
                                        // finished lets handleKey dismiss the picker; when
                                        // startMode differs from altMode, wrapped is set instead.
                                        if  (startMode == altMode){
                                            finished=true;
                                        }else
                                        {
                                            wrapped=true;
                                        }
                                    }
                                }else
                                {
                                    if (startMode == altMode){
                                        finished = true;
                                    }else
                                    {
                                        wrapped = true;
                                    }
                                    scrollOffset -= -2;
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public void handleKey(int key) {
        if(locked) return;
        // Keys count only after the content has finished. Key -5, as normalizeKey returns it,
        // starts the slide-out from rest by reversing state and acceleration.
        if(finished){
            switch (GameCanvas.normalizeKey(key)) {
                case -5:
                        finished = false;
                        state = (byte)-direction;
                        velocityY = 0;
                        velocityX = 0;
                        accelY = -accelY;
                        accelX = -accelX;
                        break;
            }
            // In MODE_ITEMS the cursor cycles over four entries, 0 to TAB_COUNT, wrapping at both
            // ends; MODE_ITEMS has the same value 1 as MODE_MENU.
            if (mode == MODE_ITEMS)
            {
                switch (GameCanvas.normalizeKey(key)){
                    case -4:
                        this.cursor++;
                        if(this.cursor > TAB_COUNT) {
                            this.cursor = 0;
                        }
                        break;
                    case -3:
                        this.cursor--;
                        if(this.cursor < 0) {
                            this.cursor = TAB_COUNT;
                        }
                        break;
                }
            }
        }
    }

    public void activate() {
        active = this;
    }

    public boolean isActive() {
        return active == this;
    }

    public void paint(Graphics g) {
        if(this.locked) return;
        // The clip is reset to the whole screen because each layout below narrows it.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        switch(this.mode) {
            case MODE_TEXT:
                {
                    // The two images sit side by side and swap order when direction is negative.
                    // background is drawn under images[0], and the text x below always lands over
                    // images[1].
                    int x = posX;
                    int y = posX + images[0].getWidth();
                    if (direction<0)
                    {
                        x = posX + images[1].getWidth();
                        y = posX;
                    }
                    g.drawImage(background, x, this.posY, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(images[0], x, this.posY, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(images[1],y, this.posY, Graphics.TOP|Graphics.LEFT);
                    
                    x = posX + images[0].getWidth() + 2;
                    if (direction<0)
                        x = posX + 2;
                    
                    g.setColor(0xd8d8d8);
                    // The clip is a viewHeight-tall window centred vertically on images[1]. Lines
                    // start at about the window's bottom edge and rise as scrollOffset falls.
                    g.setClip(x + 5, posY+ (images[1].getHeight() - viewHeight) /2 , images[1].getWidth() - 10, viewHeight);
                    for (int i = 0; i < items.length; i++) {
                        g.drawString(items[i], x + 5, posY + images[1].getHeight() - (images[1].getHeight() - viewHeight) /2  + scrollOffset + i * lineHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            case MODE_ITEMS:
                {
                    g.setClip(posX, posY, images[0].getWidth(), images[0].getHeight());
                    g.drawImage(images[0], posX, posY, Graphics.TOP | Graphics.LEFT);
                    // Four entries sit 40 pixels apart starting 20 in, and entry 2 sits 4 pixels
                    // lower. Each entry has a plain frame at images[2i+1] and a highlighted one at
                    // images[2i+2], but entry 3 uses only its plain frame.
                    for(int i = 0; i < 4; i++) {
                        int y = posY + 8;
                        if(i == 2) y = posY + 12;
                        if (i == 3) if (cursor == i) y += frameCounter / 2 % 2;
                        if(cursor != i) {
                            //draw jewel
                            g.drawImage(images[i * 2 + 1], posX + 20 * 2 * i + 20, y, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            // The pointer sits 16 pixels left of the selected entry and shifts by
                            // one pixel every two frames. frameCounter only advances while idle,
                            // so the pointer stays still during slides.
                            g.drawImage(GameCanvas.menuPointer, posX + 20 * 2 * i + 20 - 16 + frameCounter / 2 % 2, y + 5, Graphics.TOP | Graphics.LEFT);
                            if (i == 3)
                            {
                                g.drawImage(images[i * 2 + 1], posX + 20 * 2 * i + 20, y, Graphics.TOP | Graphics.LEFT);
                            }
                            else
                            {
                                if (frameCounter / 2 % 2 == 0){
                                    g.drawImage(images[i * 2 + 1], posX + 20 * 2 * i + 20, y, Graphics.TOP | Graphics.LEFT);
                                }else
                                {
                                    //draw highlighted jewel
                                    g.drawImage(images[i * 2 + 1 + 1], posX + 20 * 2 * i + 20, y, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }

                    // The label for the selected entry is drawn in a 40 by 20 box just above the
                    // picker, aligned with that entry's column.
                    g.setClip(posX + 2*SIZE * cursor, this.posY - SIZE, 2*SIZE, SIZE);
                    GameCanvas.drawText(g, GameCanvas.modeNames[cursor], posX + 2*SIZE * cursor + 10, this.posY - SIZE, GameCanvas.redColour, 0xffffff);
                }
                
                break;
            case MODE_PANEL:
                iApp.game.drawPanel(g, images, posX, posY, GameCanvas.screenWidth, GameCanvas.screenHeight);
                break;
            default:
                break;
            
        }
    }
}
