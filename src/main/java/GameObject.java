import javax.microedition.lcdui.Graphics;

/**
 * Every actor of a level, the script actors, the loading walker, and the state of a run. An
 * object's origin is its feet; positions and speeds are 8.8 fixed point map pixels. A dormant
 * level object lives as ENTRY_SIZE ints in GameCanvas.levelEntries: type, sheet, posX, posY,
 * flags, hp, stage, velX, velY, then data[0..10] (word 9, data[0], is the tag findObject
 * matches).
 */
public final class GameObject
{

    /**
     * Makes this an object of type id on sheet at pixel (x, y), with data already set.
     */
    public final void setup(int id, int sheet, int x, int y)
    {
        typeId = id;
        sprite = GameCanvas.spriteSheets[sheet];
        posX = x << 8;
        posY = y << 8;
        velX = 0;
        velY = 0;
        flags = 0;
        stage = 0;
        timer = 0;
        moveMode = 0;
        hp = 1;
        if(id == PLAYER)
        {
            player = this;
            hp = 4 - GameCanvas.difficulty;
        } else
        if(id == ENEMY)
        {
            velX = -256;
            flags = 1;
        } else
        if(id == BOSS)
        {
            hp = data[1];
            velX = -256;
            flags = 0x4000001;
        }
        // Objects that go live at once are set up with slot -1; level entries wake later.
        if(slot < 0)
            init();
    }

    /**
     * Takes the state that writeEntry left in entry.
     */
    public final void attach(int entry)
    {
        int entries[] = GameCanvas.levelEntries;
        int i = GameCanvas.entryIndex[entry];
        typeId = entries[i];
        sprite = GameCanvas.spriteSheets[entries[i + 1]];
        posX = entries[i + 2];
        posY = entries[i + 3];
        flags = entries[i + 4];
        hp = entries[i + 5];
        stage = entries[i + 6];
        velX = entries[i + 7];
        velY = entries[i + 8];
        System.arraycopy(entries, i + 9, data, 0, 11);
        timer = 0;
        moveMode = 0;
    }

    /**
     * Writes the state into GameCanvas.levelEntries at offset, all but word 1 (the sheet, which
     * GameCanvas writes), and returns the offset after it. The object leaves the pool: slot -1.
     */
    public final int writeEntry(int offset)
    {
        slot = -1;
        int entries[] = GameCanvas.levelEntries;
        entries[offset] = typeId;
        entries[offset + 2] = posX;
        entries[offset + 3] = posY;
        entries[offset + 4] = flags;
        entries[offset + 5] = hp;
        entries[offset + 6] = stage;
        entries[offset + 7] = velX;
        entries[offset + 8] = velY;
        System.arraycopy(data, 0, entries, offset + 9, 11);
        return offset + ENTRY_SIZE;
    }

    /**
     * Readies a woken object: its box, depth and animation.
     */
    public final void init()
    {
        bounds[0] = -1024;
        bounds[1] = -2048;
        bounds[2] = 1024;
        bounds[3] = 0;
        zOrder = 0;
        int anim = 0;
        if(typeId == PLAYER)
        {
            bounds[0] = -768;
            bounds[1] = -3584;
            bounds[2] = 768;
            zOrder = 10;
        } else
        if(typeId == PICKUP)
        {
            anim = data[1] == 0 ? 0 : 1;
        } else
        if(typeId == GOAL)
        {
            bounds[0] = -2048;
            bounds[1] = -8192;
            bounds[2] = 2048;
        } else
        if(typeId == BOSS)
        {
            bounds[0] = -2048;
            bounds[1] = -4096;
            bounds[2] = 2048;
            bossObj = this;
            GameCanvas.progressMax = data[1];
            GameCanvas.progressValue = hp;
        } else
        if(typeId == EFFECT)
        {
            anim = data[1];
            zOrder = 20;
        } else
        if(typeId == ARENA)
        {
            anim = -1;
        }
        play(anim, 0);
    }

    public final void think()
    {
        if(timer > 0)
            timer--;
        switch(typeId)
        {
        case PLAYER:
            thinkPlayer();
            break;

        case ENEMY:
            move();
            walk();
            if(touches(player))
                if(stomped())
                {
                    player.velY = -1024;
                    GameCanvas.shake(4);
                    GameCanvas.createDynamic(EFFECT, 6, posX >> 8, posY >> 8, 0);
                    GameCanvas.releaseObject(this);
                } else
                {
                    player.hurt();
                }
            break;

        case BOSS:
            thinkBoss();
            break;

        case PICKUP:
            if(touches(player))
            {
                if(data[1] == 0)
                    score++;
                else
                    coinCount++;
                needRefresh = true;
                flags |= 0x10000000;
                GameCanvas.releaseObject(this);
            }
            break;

        case CHECKPOINT:
            // Checkpoints are numbered in map order, so walking back keeps the later one.
            if(savedCheckpoint < data[1] && player.posX >= posX)
            {
                savedCheckpoint = data[1];
                saveState();
            }
            play(savedCheckpoint >= data[1] ? 1 : 0, 16);
            break;

        case GOAL:
            if(touches(player))
                player.celebrate();
            break;

        case ARENA:
            // data[1] the boss's tag, data[3..6] the walled box, data[9] the focus type.
            if(stage == 0 && player.posX >= posX + ((data[3] + 16) << 8))
            {
                stage = 1;
                GameCanvas.lockFocus(this);
                GameCanvas.pendingScript = 0;
                GameCanvas.scriptDelay = 6;
                GameCanvas.findObject(data[1]);
            }
            break;

        case EFFECT:
            if(animDone)
                GameCanvas.releaseObject(this);
            break;

        default:
            break;
        }
    }

    private void thinkPlayer()
    {
        if(stage == 18)
        {
            velX = 0;
            move();
            // The celebration's third loop shows the fireworks; the level ends after it.
            if(animLoops >= 3)
                GameCanvas.completeLevel();
            return;
        }
        // GameCanvas holds only the latest key: a jump keeps the run's speed, and the air keeps it.
        int keys = GameCanvas.heldKeys;
        boolean jump = (GameCanvas.pressedKeys & 0x4424) != 0;
        if((keys & 0x1010) != 0)
        {
            velX = -512;
            flags |= 1;
        } else
        if((keys & 0x2040) != 0)
        {
            velX = 512;
            flags &= -2;
        } else
        if(stage == 0 && !jump)
        {
            velX = 0;
        }
        if(jump && stage == 0)
            velY = -1408;
        move();
        if(posY >> 8 >= (GameCanvas.mapHeight - 1) * 8)
        {
            die();
            return;
        }
        if(hazard && hurt() || stage == 18)
            return;
        stage = onGround ? 0 : 1;
        play(stage == 1 ? 2 : velX == 0 ? 0 : 1, 16);
    }

    private void thinkBoss()
    {
        move();
        walk();
        // A hop every 48 ticks.
        if(onGround && GameCanvas.frameCount % 48 == 0)
            velY = -1280;
        if(!touches(player))
            return;
        if(!stomped())
        {
            player.hurt();
            return;
        }
        player.velY = -1280;
        if(timer > 0)
            return;
        timer = 16;
        GameCanvas.progressValue = --hp;
        GameCanvas.shake(6);
        if(hp > 0)
            return;
        GameCanvas.releaseFocus();
        GameCanvas.progressMax = 0;
        bossObj = null;
        GameCanvas.releaseObject(this);
        player.celebrate();
    }

    /**
     * Walking: turns at walls and at ledges.
     */
    private void walk()
    {
        int front = (posX >> 8) + ((flags & 1) != 0 ? (bounds[0] >> 8) - 1 : bounds[2] >> 8);
        if(blocked || onGround && GameCanvas.tileAt(front >> 3, posY >> 11) == 0)
        {
            flags ^= 1;
            velX = -velX;
        }
    }

    /**
     * True when the player comes down on this object: falling, with its feet above this object's
     * top before this tick's move.
     */
    private boolean stomped()
    {
        return player.velY > 0 && player.posY - player.velY <= posY + bounds[1] + 256;
    }

    private boolean touches(GameObject gameobject)
    {
        return gameobject != null && gameobject.stage != 18 && posX + bounds[0] < gameobject.posX + gameobject.bounds[2] && gameobject.posX + gameobject.bounds[0] < posX + bounds[2] && posY + bounds[1] < gameobject.posY + gameobject.bounds[3] && gameobject.posY + gameobject.bounds[1] < posY + bounds[3];
    }

    /**
     * Costs a heart, unless the player still blinks from the last one; true when that was a
     * death, after which the level's objects are new.
     */
    private boolean hurt()
    {
        if(timer > 0 || stage == 18)
            return false;
        hp--;
        needRefresh = true;
        GameCanvas.vibrate(200);
        timer = 24;
        velY = -768;
        if(hp > 0)
            return false;
        die();
        return true;
    }

    /**
     * A death: with lives left the level starts again at the last checkpoint, keeping the score
     * and the taken items; with none, the game-over screen.
     */
    private static void die()
    {
        deaths++;
        lives--;
        needRefresh = true;
        if(lives > 0)
        {
            keepLevel = true;
            GameCanvas.startLevelAll();
        } else
        {
            GameCanvas.setState(5);
            GameCanvas.setMode(9, 1);
        }
    }

    private void celebrate()
    {
        if(stage == 18)
            return;
        stage = 18;
        velX = 0;
        play(4, 0);
        GameCanvas.resetParticles();
    }

    /**
     * Gravity, then a move along x and one along y against the collision map: 1 solid, 2 a
     * platform solid from above, 3 a hazard that is solid and hurts.
     */
    private void move()
    {
        hazard = false;
        blocked = false;
        velY += 96;
        if(velY > 1536)
            velY = 1536;
        int left = posX + bounds[0] + velX >> 8;
        int right = (posX + bounds[2] + velX >> 8) - 1;
        int side = velX < 0 ? left : right;
        if(velX != 0 && (solid(side, (posY >> 8) - 1, false) || solid(side, posY + bounds[1] >> 8, false) || solid(side, posY + bounds[1] / 2 >> 8, false)))
            blocked = true;
        else
            posX += velX;
        left = posX + bounds[0] >> 8;
        right = (posX + bounds[2] >> 8) - 1;
        onGround = false;
        int y = posY + velY;
        if(velY > 0)
        {
            int foot = y >> 8;
            boolean above = posY >> 8 <= (foot & -8);
            if(solid(left, foot, above) || solid(right, foot, above))
            {
                posY = (foot & -8) << 8;
                velY = 0;
                onGround = true;
                return;
            }
        } else
        {
            int head = y + bounds[1] >> 8;
            if(solid(left, head, false) || solid(right, head, false))
            {
                posY = ((head & -8) + 8 << 8) - bounds[1];
                velY = 0;
                return;
            }
        }
        posY = y;
    }

    private boolean solid(int x, int y, boolean platform)
    {
        int i = GameCanvas.tileAt(x >> 3, y >> 3);
        if(i == 3)
            hazard = true;
        return i == 1 || i == 3 || i == 2 && platform;
    }

    /**
     * Advances the animation, unless a script holds it (moveMode -1); script actors also move by
     * their speed.
     */
    public final void animate()
    {
        if((flags & 0x8000000) != 0)
        {
            posX += velX;
            posY += velY;
        }
        if(moveMode == -1 || sprite == null || animation < 0 || animation >= sprite.animations.length || sprite.animations[animation].length == 0)
            return;
        int frames[] = sprite.animations[animation];
        if(++animTick < frames[animStep * 2 + 1])
            return;
        animTick = 0;
        if(++animStep * 2 >= frames.length)
        {
            animStep = 0;
            animLoops++;
            animDone = true;
        }
    }

    /**
     * Draws the object through the camera, in the play area below the 16-px HUD. The player
     * blinks while a lost heart still protects it; decorations are painted into the map instead.
     */
    public final void draw(Graphics g)
    {
        if(sprite == null || animation < 0 || typeId == DECORATION || typeId == PLAYER && (timer & 2) != 0)
            return;
        sprite.paintAnim(g, animation, animStep, posX + GameCanvas.camPosX >> 8, (posY + GameCanvas.camPosY >> 8) + 16, flags & 1, 0, 0);
    }

    /**
     * Plays animation anim from its start; mode 16 keeps it running when it plays already.
     * animLoops counts its completed loops and animDone tells that there was one.
     */
    public final void play(int anim, int mode)
    {
        if((mode & 16) != 0 && animation == anim)
            return;
        animation = anim;
        resetAnim();
    }

    public final void resetAnim()
    {
        animStep = 0;
        animTick = 0;
        animLoops = 0;
        animDone = false;
    }

    /**
     * True when the box, widened by mx and my (8.8), meets the 132 x 160 view.
     */
    public final boolean inCamera(int mx, int my)
    {
        int x = posX + GameCanvas.camPosX;
        int y = posY + GameCanvas.camPosY;
        return x + bounds[2] > -mx && x + bounds[0] < 33792 + mx && y + bounds[3] > -my && y + bounds[1] < 40960 + my;
    }

    /**
     * The range scan: an entry is live while within 64 px of the view, unless it was taken for
     * good earlier in this run.
     */
    public static boolean checkSpawn(int entry, int type, int x, int y, int offset)
    {
        if((flagBits[entry] & 1) != 0)
            return false;
        x = x + GameCanvas.camPosX >> 8;
        y = y + GameCanvas.camPosY >> 8;
        return x > -64 && x < 196 && y > -64 && y < 224;
    }

    /**
     * A level's respawn points: a count byte, then x and y in pixels as little-endian shorts.
     */
    public static void loadRespawnPoints(byte data[])
    {
        if(data == null)
            return;
        respawnPoints = new int[data[0] & 0xff][2];
        for(int i = 0; i < respawnPoints.length; i++)
        {
            respawnPoints[i][0] = GameCanvas.readShort(data, 1 + i * 4);
            respawnPoints[i][1] = GameCanvas.readShort(data, 3 + i * 4);
        }

    }

    /**
     * A fresh run of a level.
     */
    public static void clearState()
    {
        lives = 3;
        savedLives = 0;
        savedCheckpoint = 0;
        keepLevel = false;
        coinCount = 0;
        for(int i = 0; i < flagBits.length; i++)
            flagBits[i] = 0;

    }

    public static void saveState()
    {
        savedLives = lives;
        keepState = true;
    }

    /**
     * Puts the player at the saved checkpoint's respawn point.
     */
    public static void rebase()
    {
        if(player == null || savedCheckpoint <= 0 || respawnPoints == null || savedCheckpoint > respawnPoints.length)
            return;
        player.posX = respawnPoints[savedCheckpoint - 1][0] << 8;
        player.posY = respawnPoints[savedCheckpoint - 1][1] << 8;
    }

    public static void resetStatics()
    {
        player = null;
        cameraTarget = null;
        specialObj = null;
        altObj = null;
        lastObj = null;
        bossObj = null;
        cameraLock = 0;
        needRefresh = true;
        updating = false;
    }

    public static int nextRand()
    {
        return GameCanvas.random.nextInt() & 0x7fffffff;
    }

    public static final int PLAYER = 0x30000;
    public static final int GOAL = 65540;
    public static final int PICKUP = 65543;
    public static final int DECORATION = 65544;
    public static final int ENEMY = 0x10009;
    public static final int CHECKPOINT = 0x1000a;
    public static final int ARENA = 0x1000b;
    public static final int BOSS = 0x1000c;
    public static final int EFFECT = 0x1000d;
    public static final int ENTRY_SIZE = 20;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    /**
     * The box: left, top, right, bottom, as 8.8 offsets from the origin.
     */
    public int bounds[] = new int[4];
    public int flags;
    public int data[] = new int[11];
    public int slot;
    public int typeId;
    public int animation;
    public int animStep;
    public int animLoops;
    public boolean animDone;
    public int stage;
    public int hp;
    public int zOrder;
    public int moveMode;
    public Sprite sprite;
    private int animTick;
    private int timer;
    private boolean onGround;
    private boolean blocked;
    private boolean hazard;
    public static GameObject player;
    public static GameObject cameraTarget;
    public static GameObject specialObj;
    public static GameObject altObj;
    public static GameObject lastObj;
    public static GameObject bossObj;
    public static int cameraLock;
    public static boolean needRefresh;
    public static boolean updating;
    public static boolean keepLevel;
    public static boolean keepState;
    public static int score;
    public static int deaths;
    public static int lives = 3;
    public static int coinCount;
    public static int savedLives;
    public static int savedCheckpoint;
    public static int flagBits[] = new int[512];
    public static int respawnPoints[][];
}
