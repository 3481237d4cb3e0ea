/*
 * Writes the game's binary resources into the output directory, most of them as packs that pack()
 * builds from byte arrays assembled by the little-endian Bytes writer. write(File) drives
 * everything in a fixed order: the font pack, the data pack (level headers, entry table, sprite
 * index, strings), then one Level per LEVELS entry. Each Level scans its ASCII rows into tile,
 * collision, object-record and respawn arrays, and its map pack is written at once. The gathered
 * respawns, records and scripts are packed last as d3 and l0b. Sheet collects palettes, box frames
 * and animations for the sprite packs, and flat PNG images and one-note MIDI files close the run.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Makes every resource the game opens, from the definitions below: the packs (design.md section
 * 3), the sprite sheets in Sprite's format, the maps, objects and scripts of the eight levels, the
 * strings, the PNG images and the MIDI tunes. All art is a placeholder: each frame is a plain box
 * of one palette colour, each image one flat colour, each tune one note.
 * Run by the build: java src/build/ResourceGenerator.java OUTPUT_DIRECTORY
 */
public class ResourceGenerator {

    /** drawText's glyph table: the font's frames 0-77 in this order. */
    static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*="
            + "\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&";

    /** Type keys of the object records (byte 0 of an entry-table row), and their sheets. */
    static final int PLAYER = 0, GOAL = 4, PICKUP = 7, DECORATION = 8, ENEMY = 9, CHECKPOINT = 10, ARENA = 11, BOSS = 12;
    /**
     * Only the id and sheet columns are read, by entryTable, in row order; the ids equal
     * GameObject's type constants, for example 0x10009 is GameObject.ENEMY.
     */
    static final int[][] ENTRY_TYPES = {
        // key, id, sheet
        {PLAYER, 0x30000, 0}, {GOAL, 0x10004, 3}, {PICKUP, 0x10007, 1}, {DECORATION, 0x10008, 8},
        {ENEMY, 0x10009, 2}, {CHECKPOINT, 0x1000a, 4}, {ARENA, 0x1000b, 4}, {BOSS, 0x1000c, 5},
    };
    /** The boss's tag (its data[0]), which the arena wakes it by, and its hits. */
    static final int BOSS_TAG = 99, BOSS_HITS = 3;

    /** Tile set and per-level sheets of each level. */
    static final int[] TILESETS = {0, 0, 1, 1, 2, 2, 0, 1};

    /**
     * The levels, bottom rows only (the rows above are sky), 20 rows in all.
     * . sky   # ground (solid)   = platform (solid from above)   ^ hazard
     * P player   G goal   i item   c coin   e enemy   k checkpoint   d bush   r rock   s sign
     * A the arena of the last level   X its boss
     */
    static final String[][] LEVELS = {
        {
            "..........................c.c...................................",
            "........................======.............i....................",
            "..............i.................................................",
            ".P..d....c.c.......e.........k.d..................s...........G.",
            "##############....###############.....##########################",
            "##############....###############.....##########################",
            "##############^^^^###############^^^^^##########################",
        }, {
            "................c.c.............................................",
            "..............=======.................====......................",
            "......i....................i....................................",
            ".P...r.........e........d...k..........e....c.c.....r.........G.",
            "#################.....###^#######.....##########################",
            "#################.....###########.....##########################",
            "#################^^^^^###########^^^^^##########################",
        }, {
            "...........................................c.c..................",
            ".........................i..............=========...............",
            "...........c.c.......========...................................",
            ".P..d.........e..............k...e...........i...d..e.........G.",
            "################.....##############....#########################",
            "################.....##############....#########################",
            "################^^^^^##############^^^^#########################",
        }, {
            "..................................i.............................",
            ".............=====..............=====...........................",
            ".......i......................................c.c...............",
            ".P..s......e.....d..k.......c.c......e.....r..........e.......G.",
            "######################....#####################....#############",
            "######################....#####################....#############",
            "######################^^^^#####################^^^^#############",
        }, {
            "................................................................",
            "......======............................======..................",
            ".....c.c.................i......................i...............",
            ".P.........e....d.......k.......e.....r.........c.c...........G.",
            "##################.....#################.....###################",
            "##################.....#################.....###################",
            "##################^^^^^#################^^^^^###################",
        }, {
            "..............................c.c...............................",
            "...........i................=======.............................",
            "................................................................",
            ".P..d.......e.........k....s.......e.....i.....d....e.........G.",
            "#################.....##################.....###################",
            "#################.....##################.....###################",
            "#################^^^^^##################^^^^^###################",
        }, {
            "................................................................",
            ".........=====.....................=====........................",
            "..............c.c..........i....................i...............",
            ".P..r........e...........k.....e.......d.....c.c....e.........G.",
            "####################....#################....###################",
            "####################....#################....###################",
            "####################^^^^#################^^^^###################",
        }, {
            "................................................................",
            "..........=====.................................................",
            "...........i....................................................",
            ".P..d..c.c.....e.......k...s.................A.....X............",
            "#################....###########################################",
            "#################....###########################################",
            "#################^^^^###########################################",
        },
    };
    /**
     * Level puts the missing rows on top as sky, so every LEVELS entry may have at most 20 rows.
     * Each has 7, which leaves 13 sky rows. All rows of a level must be as long as its first row,
     * which sets the width.
     */
    static final int MAP_HEIGHT = 20;

    /** Levels 5 and 6 (index 4 and 5) open with script 0; the last level's script 0 is the boss's intro. */
    static byte[] cutScene(int actorX) {
        // Each step is a leading byte followed by its operands, written as u8 or little-endian
        // s16; negative s16 values go out as two's complement. actorX is the player's pixel x plus
        // 200, so a player in column 1 (px 12) gives actorX 212 and a pan to 122.
        Bytes b = new Bytes();
        b.u8(46).u8(0).u8(32);                                  // bars in
        b.u8(11).s16(actorX - 90).s16(0).u8(12);                // pan the camera over 12 ticks
        b.u8(21).u8(0).u8(0).u8(7).s16(actorX).s16(136).u8(0); // actor 0 on sheet 7
        b.u8(26).u8(0).u8(1);                                   // walking
        b.u8(31).u8(0).s16(1).s16(0);                           // one pixel a tick
        b.u8(42).u8(30);                                        // wait
        b.u8(22).u8(0);                                         // actor gone
        b.u8(11).s16(0).s16(0).u8(12);                          // pan back
        b.u8(42).u8(12);
        b.u8(46).u8(1).u8(0);                                   // bars out
        return b.toArray();
    }

    /**
     * Has the same framing as cutScene, but with no actor and no pan back. The camera is aimed 66
     * px left of the boss's pixel x.
     */
    static byte[] bossIntro(int bossX) {
        Bytes b = new Bytes();
        b.u8(46).u8(0).u8(32);
        b.u8(11).s16(bossX - 66).s16(0).u8(8);
        b.u8(42).u8(24);
        b.u8(46).u8(1).u8(0);
        return b.toArray();
    }

    /** Strings by id (design.md section 6); ^ breaks a line. */
    static final String[] STRINGS = new String[99];
    static {
        String[] s = STRINGS;
        // Every id starts as the empty string, so ids that are never set (0, 3, 15, 22, ...) still
        // have a value; DataOutputStream.writeUTF throws NullPointerException on null.
        java.util.Arrays.fill(s, "");
        s[1] = "NEW GAME"; s[2] = "OPTIONS"; s[4] = "HELP"; s[5] = "ABOUT"; s[6] = "EXIT"; s[7] = "INTRO";
        // i - 6 maps ids 8 to 14 onto LEVEL 2 to LEVEL 8.
        for (int i = 8; i <= 14; i++) s[i] = "LEVEL " + (i - 6);
        s[16] = "CONTINUE"; s[17] = "LOADING";
        s[18] = "SOUND ON"; s[19] = "SOUND OFF"; s[20] = "VIBRATION ON"; s[21] = "VIBRATION OFF";
        s[23] = "RESUME"; s[24] = "RESTART"; s[25] = "QUIT TO MENU";
        s[26] = "EXIT THE GAME?"; s[27] = "YES"; s[28] = "NO";
        s[29] = "QUIT TO THE MENU?"; s[30] = "YES"; s[31] = "NO";
        s[32] = "RESTART THE LEVEL?"; s[33] = "YES"; s[34] = "NO";
        s[35] = "ENABLE SOUND?"; s[36] = "YES"; s[37] = "NO";
        s[39] = "EASY"; s[40] = "NORMAL"; s[41] = "HARD";
        s[42] = "BACK"; s[43] = "SELECT"; s[44] = "SELECT"; s[45] = "CONTINUE";
        s[46] = "LEVEL * COMPLETE"; s[47] = "SCORE"; s[48] = "DEATHS"; s[49] = "RANK";
        s[51] = "5: SKIP"; s[52] = "PRESS ANY KEY";
        s[53] = "JUMP WITH 2 OR 5"; s[54] = "WALK WITH 4 AND 6"; s[55] = "LAND ON FOES TO BEAT THEM";
        s[56] = "SPIKES COST A HEART"; s[57] = "FLAGS SAVE YOUR WAY"; s[58] = "COINS ADD UP";
        s[59] = "THE NIGHT FALLS"; s[60] = "THE LAST STAND"; s[61] = "MIND THE PITS";
        s[62] = "TAKE EVERY ITEM FOR AN A"; s[63] = "REACH THE GOAL FLAG"; s[64] = "THE RIGHT KEY PAUSES";
        s[65] = "PLATFORMS HOLD FROM ABOVE";
        s[66] = "4 AND 6 WALK.^2 OR 5 JUMPS.^LAND ON FOES.^AVOID SPIKES AND PITS.^REACH THE FLAG.";
        s[68] = "NEXT LEVEL?"; s[69] = "NEXT LEVEL"; s[70] = "QUIT"; s[71] = "GAME OVER";
        s[72] = "THE RUNNER MADE IT HOME.";
        s[73] = "THANKS FOR PLAYING!";
        s[74] = "MENU"; s[75] = "MORE GAMES";
        s[76] = "FAR AWAY A RUNNER^LOST THE WAY HOME.^EIGHT LANDS LIE^BETWEEN HERE AND^THERE. RUN, JUMP^AND TAKE WHAT^YOU FIND!";
        s[77] = "RUNNER^VERS^A SMALL GAME^FOR PHONES.^MADE BY THE^GAME DEVELOPERS.";
        s[84] = "A GAME DEVELOPERS^PRODUCTION"; s[85] = "RUNNER";
        s[86] = "MORE GAMES"; s[87] = "PUZZLES"; s[88] = "RACING"; s[89] = "CARDS";
        s[90] = "STORE TWO"; s[92] = "STORE THREE"; s[93] = "STORE FOUR"; s[94] = "STORE ONE";
        s[95] = "5: OPEN LINK"; s[98] = "STORES";
    }

    /**
     * args[0] must name the output directory. mkdirs creates it and any missing parents, and does
     * nothing if it already exists.
     */
    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        out.mkdirs();
        new ResourceGenerator().write(out);
    }

    void write(File out) throws IOException {
        // The null first entry leaves entry 0 empty, so the font is entry 1.
        write(out, "d1", pack(null, font()));
        // Entries 0 to 3, in this order: level headers, entry table, sprite index, strings.
        write(out, "d2", pack(levelHeaders(), entryTable(), spriteIndex(), strings()));
        List<byte[]> respawns = new ArrayList<>(), maps = new ArrayList<>();
        // respawns gets one array per level, at the level's index. maps gets two, the object
        // records at 2 * level and the scripts at 2 * level + 1. When a level has no script that
        // second entry is null, which pack writes as an empty entry.
        for (int level = 0; level < LEVELS.length; level++) {
            Level l = new Level(level);
            respawns.add(l.respawns.toArray());
            maps.add(l.objects.toArray());
            maps.add(l.scripts());
            // Files l0a01 to l0a08, each holding six entries: 0 empty, 1 size, 2 empty, 3
            // background, 4 foreground, 5 collision.
            write(out, "l0a0" + (level + 1), pack(null, l.size(), null, l.background, l.foreground, l.collision));
        }
        write(out, "d3", pack(respawns.toArray(new byte[0][])));
        write(out, "l0b", pack(maps.toArray(new byte[0][])));
        // global sheets, in the order of spriteIndex's entries
        write(out, "s", pack(player(), pickups(), goal(), checkpoint(), effect(), actor(), fireworks(), icons()));
        // Pack 0 of spriteIndex: entry 0 is sheet 2 and entry 1 is sheet 8.
        write(out, "s0", pack(enemy(), decorations()));
        // Pack 1 of spriteIndex: entry 0 is sheet 5, which only the last level lists in
        // levelHeaders.
        write(out, "s1", pack(boss()));
        // Tile set ids 0 to 2 are the values that TILESETS uses.
        for (int id = 0; id < 3; id++) {
            write(out, "t" + id, pack(foregroundTiles(id)));
            write(out, "ts" + id, pack(backgroundTiles(id)));
        }
        png(out, "g", 100, 60, 0x3060c0);
        png(out, "u", 120, 60, 0x2050a0);
        png(out, "sp", 132, 176, 0x103060);
        png(out, "cp", 62, 10, 0xc0a020);
        png(out, "lj21", 120, 110, 0x405080);
        png(out, "lj22", 120, 110, 0x508040);
        png(out, "lj23", 120, 110, 0x804050);
        for (int i = 1; i <= 4; i++)
            png(out, "lj4" + i, 28, 28, 0x406080 + i * 0x101010);
        // tunes: 0-2 the tile sets' music, 5 the menu
        int[] notes = {60, 64, 67, 0, 0, 72};
        // The array index is the tune id. A 0 means no file, so m3 and m4 are never written. 60,
        // 64 and 67 are the MIDI numbers of middle C, E and G, and 72 is the C an octave above.
        for (int i = 0; i < notes.length; i++)
            if (notes[i] != 0)
                write(out, "m" + i, midi(notes[i]));
    }

    static void write(File out, String name, byte[] data) throws IOException {
        // With no options Files.write creates the file or truncates an existing one.
        Files.write(new File(out, name).toPath(), data);
    }

    /** A pack: LE count N, N LE offsets from the end of the table; entry i is offsets i to i + 1. */
    static byte[] pack(byte[]... entries) {
        // For example, entries of 3 bytes, null and 5 bytes give the count 4, the offsets 0, 3, 3,
        // 8, and then the 8 data bytes. The header is always 2 + 4 * (count) bytes.
        Bytes b = new Bytes();
        // The count is the number of offsets, one more than the entries, because the closing
        // offset marks where the last entry ends.
        b.s16(entries.length + 1);
        int offset = 0;
        for (byte[] e : entries) {
            b.s32(offset);
            offset += e == null ? 0 : e.length;
        }
        b.s32(offset);
        for (byte[] e : entries)
            if (e != null)
                b.bytes(e);
        return b.toArray();
    }

    // ---- d2 ----

    static byte[] levelHeaders() {
        // Each level's header is the tile set, the number of per-level sheets, and then those
        // sheet numbers. That is 4 bytes for levels 0 to 6 and 5 bytes for the last, 33 bytes in
        // all.
        Bytes b = new Bytes();
        for (int level = 0; level < LEVELS.length; level++) {
            // per-level sheets grouped by pack, entries ascending: /s0 2 and 8, /s1 5
            if (level == 7)
                b.u8(TILESETS[level]).u8(3).u8(2).u8(8).u8(5);
            else
                b.u8(TILESETS[level]).u8(2).u8(2).u8(8);
        }
        return b.toArray();
    }

    /**
     * Writes 42 rows of 4 bytes each: the id as three little-endian bytes, then its sheet. ENEMY,
     * for example, becomes 09 00 01 02. u8 keeps only the low 8 bits, so the shifts pick out each
     * byte.
     */
    static byte[] entryTable() {
        Bytes b = new Bytes();
        for (int row = 0; row < 42; row++) {
            if (row < ENTRY_TYPES.length) {
                int id = ENTRY_TYPES[row][1];
                b.u8(id).u8(id >> 8).u8(id >> 16).u8(ENTRY_TYPES[row][2]);
            } else {
                b.u8(255).u8(0).u8(0).u8(0); // a key no record uses
            }
        }
        return b.toArray();
    }

    /**
     * Writes 41 rows of 4 bytes, for sheets 0 to 40: the pack, the entry and two zero bytes. A
     * global sheet's -1 is written by u8 as 0xFF, so sheet 36 becomes FF 06 00 00. Sheets that are
     * not listed get four zero bytes.
     */
    static byte[] spriteIndex() {
        // sheet -> {pack (-1 global), entry}
        int[][] sheets = new int[41][];
        int[] global = {0, 1, 3, 4, 6, 7, 36, 40};
        for (int i = 0; i < global.length; i++)
            sheets[global[i]] = new int[] {-1, i};
        sheets[2] = new int[] {0, 0};
        sheets[8] = new int[] {0, 1};
        sheets[5] = new int[] {1, 0};
        Bytes b = new Bytes();
        for (int[] s : sheets)
            b.u8(s == null ? 0 : s[0]).u8(s == null ? 0 : s[1]).u8(0).u8(0);
        return b.toArray();
    }

    static byte[] strings() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Six zero bytes come first, then the count as a big-endian short, because
        // DataOutputStream is big-endian, unlike Bytes.
        out.write(new byte[6]);
        out.writeShort(STRINGS.length);
        // Each string is written as a big-endian length short followed by its modified UTF-8
        // bytes.
        for (String s : STRINGS)
            out.writeUTF(s);
        return bytes.toByteArray();
    }

    // ---- levels ----

    static class Level {
        /**
         * The width in tiles, taken from the length of the first row.
         */
        int width;
        /**
         * Background and foreground have one byte per tile, in row-major order with cell = x + y *
         * width. Collision packs four 2-bit tiles into each byte.
         */
        byte[] background, foreground, collision;
        /**
         * Records are added in scan order, row by row from the top and left to right within a row.
         * Checkpoints are numbered in the same order.
         */
        Bytes objects = new Bytes(), respawns = new Bytes();
        /**
         * Both are set during the scan and read by scripts(); each stays 0 when its level has no P
         * or X.
         */
        int index, actorX, bossX;

        Level(int index) {
            this.index = index;
            String[] rows = LEVELS[index];
            width = rows[0].length();
            // The number of sky rows above the given ones: 20 - 7 = 13.
            int top = MAP_HEIGHT - rows.length;
            background = new byte[width * MAP_HEIGHT];
            foreground = new byte[width * MAP_HEIGHT];
            // Rounds up to whole bytes; a width of 64 gives 1280 tiles and 320 bytes.
            collision = new byte[(width * MAP_HEIGHT + 3) / 4];
            // Only '#', '=' and '^' overwrite this, so every other cell keeps 127.
            java.util.Arrays.fill(foreground, (byte) 127);
            List<int[]> checkpoints = new ArrayList<>();
            for (int y = 0; y < MAP_HEIGHT; y++) {
                for (int x = 0; x < width; x++) {
                    int cell = x + y * width;
                    // Makes a checkerboard of 4 x 4 tile blocks that alternates between 0 and 1,
                    // the two tiles of backgroundTiles.
                    background[cell] = (byte) ((x / 4 + y / 4) % 2);
                    // Rows above top read as '.', so the first given row also sees sky above it.
                    char c = y < top ? '.' : rows[y - top].charAt(x);
                    char above = y - 1 < top ? '.' : rows[y - 1 - top].charAt(x);
                    int solid = 0;
                    // px is the centre of the tile and py its bottom edge, so objects stand on the
                    // floor of their cell. Column 1 of the fourth given row (y 16) gives px 12 and
                    // py 136.
                    int px = x * 8 + 4, py = (y + 1) * 8;
                    switch (c) {
                        // Ground with no ground above it is the top surface and gets tile 1.
                        // Collision values 1 to 3 mean solid, platform and hazard, as
                        // GameObject.move reads them.
                        case '#': solid = 1; foreground[cell] = (byte) (above == '#' ? 0 : 1); break;
                        case '=': solid = 2; foreground[cell] = 2; break;
                        case '^': solid = 3; foreground[cell] = 3; break;
                        case 'P': record(PLAYER, px, py); break;
                        case 'G': record(GOAL, px, py); break;
                        // data[1] is 0 for an item and 1 for a coin. GameObject counts the first
                        // into score and the second into coinCount, and uses it to pick the
                        // pickup's animation.
                        case 'i': record(PICKUP, px, py, 0, 0, 0); break;
                        case 'c': record(PICKUP, px, py, 0, 1, 0); break;
                        case 'e': record(ENEMY, px, py); break;
                        // The bush frame is 16 px wide and drawn rightward from its anchor, so px
                        // - 8 centres it on the tile. data[1] selects bush 0, rock 1 or sign 2.
                        case 'd': record(DECORATION, px - 8, py, 0, 0, 0); break;
                        case 'r': record(DECORATION, px - 4, py, 0, 1, 1); break;
                        case 's': record(DECORATION, px, py, 0, 2, 0); break;
                        case 'k':
                            checkpoints.add(new int[] {px, py});
                            // Numbers start at 1. GameObject.rebase reads respawn point number - 1
                            // for a saved checkpoint.
                            record(CHECKPOINT, px, py, 0, checkpoints.size(), 0);
                            break;
                        // The params fill data[0..9]; GameObject reads data[1] as the boss tag,
                        // data[3..6] as the box and data[9] as the focus type. The arena wakes
                        // once the player is (72 - 16) = 56 px left of it.
                        case 'A':
                            // the walled box (-72, -py) to (72, 0) around it, focus type 1
                            record(ARENA, px, py, 0, BOSS_TAG, 0, -72, -py, 72, 0, -1, -1, 1);
                            break;
                        case 'X':
                            bossX = px;
                            // data[0] is the tag that findObject matches, and setup takes data[1]
                            // as the boss's hp.
                            record(BOSS, px, py, BOSS_TAG, BOSS_HITS, 0);
                            break;
                        default: break;
                    }
                    // The cut scene's actor starts 200 px right of the player's start.
                    if (c == 'P')
                        actorX = px + 200;
                    // cell % 4 * 2 picks the bit pair; cell 5, for example, lands in byte 1 at
                    // bits 2-3. Non-solid cells OR in 0.
                    collision[cell / 4] |= solid << (cell % 4 * 2);
                }
            }
            // Uses the layout GameObject.loadRespawnPoints reads: a count byte, then x and y as
            // little-endian shorts per checkpoint.
            respawns.u8(checkpoints.size());
            for (int[] p : checkpoints)
                respawns.s16(p[0]).s16(p[1]);
        }

        /**
         * The first byte counts the shorts that follow: key, x, y and the params. A coin therefore
         * takes 13 bytes: 6, 7, x, y, 0, 1, 0.
         */
        void record(int key, int x, int y, int... params) {
            objects.u8(3 + params.length).s16(key).s16(x).s16(y);
            for (int p : params)
                objects.s16(p);
        }

        byte[] size() {
            return new Bytes().s16(width).s16(MAP_HEIGHT).toArray();
        }

        /**
         * Levels 4 and 5 get the cut scene and level 7 the boss intro, and the rest get null. Each
         * script is preceded by a five-byte header: a zero byte, the script's length, and -1 as
         * little-endian shorts.
         */
        byte[] scripts() {
            byte[] script;
            if (index == 4 || index == 5)
                script = cutScene(actorX);
            else if (index == 7)
                script = bossIntro(bossX);
            else
                return null;
            return new Bytes().u8(0).s16(script.length).s16(-1).bytes(script).toArray();
        }
    }

    // ---- sheets ----

    /** A sheet in Sprite's format: palettes, box frames, animations. */
    static class Sheet {
        /**
         * Every palette must have as many colours as palette 0, because toArray writes only one
         * colour count.
         */
        List<int[]> palettes = new ArrayList<>();
        List<int[]> frames = new ArrayList<>(); // w, h, x offset, y offset, advance, colour
        List<int[]> anims = new ArrayList<>();  // frame, duration, ...

        Sheet palette(int... argb) { palettes.add(argb); return this; }

        /** A box standing on the anchor, centred on it. */
        Sheet box(int w, int h, int colour) { return frame(w, h, -w / 2, -h, w, colour); }

        Sheet frame(int w, int h, int x, int y, int advance, int colour) {
            frames.add(new int[] {w, h, x, y, advance, colour});
            return this;
        }

        /**
         * Takes pairs of frame and duration in ticks; GameObject.animate waits frames[step * 2 +
         * 1] ticks on each step.
         */
        Sheet anim(int... frameAndDuration) { anims.add(frameAndDuration); return this; }

        /**
         * All sizes, offsets, frame numbers and durations go out as single bytes, so they must fit
         * in 8 bits; negative offsets wrap, -7 becoming 0xF9.
         */
        byte[] toArray() {
            Bytes b = new Bytes();
            // get(0) throws when no palette was added; every sheet built here adds one first.
            int colours = palettes.get(0).length;
            b.u8(palettes.size()).u8(colours);
            for (int[] p : palettes)
                for (int c : p)
                    b.s32(c);
            b.s16(frames.size());
            for (int[] f : frames) {
                b.u8(f[0]).u8(f[1]).u8(f[2]).u8(f[3]).u8(f[4]);
                // One palette-index byte per pixel, each the frame's colour. Zero-size frames
                // write none.
                for (int i = 0; i < f[0] * f[1]; i++)
                    b.u8(f[5]);
            }
            // Each animation is written as its pair count followed by its values as bytes.
            b.u8(anims.size());
            for (int[] a : anims) {
                b.u8(a.length / 2);
                for (int v : a)
                    b.u8(v);
            }
            return b.toArray();
        }
    }

    /**
     * Colour 0 of every palette: ARGB 0, with alpha 0.
     */
    static final int CLEAR = 0;

    /** Glyphs 0-77 (drawn from their top-left), menu arrows 78-81, corner icon 82; palette 1 for the selected item. */
    static byte[] font() {
        // Both palettes share one layout, with colour 1 white in palette 0 and gold in palette 1.
        Sheet s = new Sheet().palette(CLEAR, 0xffffffff).palette(CLEAR, 0xffffd040);
        // GLYPHS has 78 characters: 26 letters, 10 digits, 16 signs, and 26 accented letters and
        // symbols.
        for (int i = 0; i < GLYPHS.length(); i++) {
            char c = GLYPHS.charAt(i);
            // Full stop and comma are 2 x 2 dots placed at y 5, on the base of the 7-px cell.
            // Other narrow signs are 2 x 7; everything else is 5 x 7 with a 6-px advance, which
            // leaves a one-column gap.
            if (c == '.' || c == ',')
                s.frame(2, 2, 0, 5, 3, 1);
            else if (",;:!'\"".indexOf(c) >= 0)
                s.frame(2, 7, 0, 0, 3, 1);
            else
                s.frame(5, 7, 0, 0, 6, 1);
        }
        // Frames 78-81, two narrow and two short arrows.
        s.frame(3, 7, 0, 0, 4, 1).frame(2, 5, 1, 1, 4, 1).frame(3, 7, 0, 0, 4, 1).frame(2, 5, 0, 1, 4, 1);
        s.frame(8, 8, 0, -8, 8, 1);
        return s.toArray();
    }

    /** Sheet 0: the player, also the loading walker. 0 idle, 1 walk, 2 jump, 3 hurt, 4 celebrate, 5 idle, 6 pose. */
    static byte[] player() {
        // Animation 1 alternates frames 0 and 1 every 3 ticks. Animation 4 alternates frames 3 and
        // 4 every 8 ticks, 16 ticks a loop, so GameObject's wait for three loops of it takes 48
        // ticks.
        return new Sheet().palette(CLEAR, 0xff3070ff)
                .box(8, 14, 1).box(8, 13, 1).box(8, 12, 1).box(10, 14, 1).box(6, 16, 1)
                .anim(0, 8).anim(0, 3, 1, 3).anim(2, 4).anim(0, 4).anim(3, 8, 4, 8).anim(0, 8).anim(3, 8)
                .toArray();
    }

    /** Sheet 1: 0 an item, 1 a coin. */
    static byte[] pickups() {
        // The coin alternates its 5-wide and 3-wide frames every 4 ticks.
        return new Sheet().palette(CLEAR, 0xff40e040, 0xffffe020)
                .frame(6, 6, -3, -7, 6, 1).frame(5, 5, -2, -6, 5, 2).frame(3, 5, -1, -6, 3, 2)
                .anim(0, 8).anim(1, 4, 2, 4).toArray();
    }

    /** Sheet 2: the enemy, walking. */
    static byte[] enemy() {
        return new Sheet().palette(CLEAR, 0xffe03030).box(12, 8, 1).box(12, 7, 1).anim(0, 4, 1, 4).toArray();
    }

    /** Sheet 3: the goal flag. */
    static byte[] goal() {
        // 8 x 32 px, within the goal's 16 x 32 px box in GameObject.init.
        return new Sheet().palette(CLEAR, 0xfff0f0f0).box(8, 32, 1).anim(0, 8).toArray();
    }

    /** Sheet 4: the checkpoint, 0 lowered, 1 raised. */
    static byte[] checkpoint() {
        // A grey 2-px pole while lowered and a green 6-px flag once raised. GameObject plays
        // animation 1 from the moment its checkpoint has been saved.
        return new Sheet().palette(CLEAR, 0xff909090, 0xff40e040).box(2, 16, 1).box(6, 16, 2)
                .anim(0, 8).anim(1, 8).toArray();
    }

    /** Sheet 5: the boss. */
    static byte[] boss() {
        // 16 x 16 px, the size of the boss's box in GameObject.init.
        return new Sheet().palette(CLEAR, 0xffa040e0).box(16, 16, 1).box(16, 15, 1).anim(0, 6, 1, 6).toArray();
    }

    /** Sheet 6: the puff of a beaten enemy. */
    static byte[] effect() {
        // Three frames of 2 ticks each make one 6-tick loop, after which GameObject releases the
        // effect through animDone.
        return new Sheet().palette(CLEAR, 0xffffffff).box(12, 4, 1).box(8, 6, 1).box(4, 8, 1)
                .anim(0, 2, 1, 2, 2, 2).toArray();
    }

    /** Sheet 7: the cut-scenes' actor, 0 standing, 1 walking. */
    static byte[] actor() {
        return new Sheet().palette(CLEAR, 0xffff9020).box(10, 20, 1).box(10, 19, 1)
                .anim(0, 8).anim(0, 4, 1, 4).toArray();
    }

    /** Sheet 8: decorations, 0 bush, 1 rock, 2 sign; palette 1 for the night levels. */
    static byte[] decorations() {
        // Frame i uses colour i + 1 in either palette. Frames are drawn rightward and upward from
        // the anchor.
        return new Sheet().palette(CLEAR, 0xff208020, 0xff808080, 0xffa07040)
                .palette(CLEAR, 0xff104010, 0xff404040, 0xff503820)
                .frame(16, 8, 0, -8, 16, 1).frame(10, 6, 0, -6, 10, 2).frame(4, 12, 0, -12, 4, 3)
                .anim(0, 8).anim(1, 8).anim(2, 8).toArray();
    }

    /** Sheet 36: the fireworks' flash, 13 animations. */
    static byte[] fireworks() {
        // Frame i is a (2 + i)-px square offset by -1 - i / 2, so i = 4 gives 6 x 6 at -3. Its
        // duration cycles through 3, 4, 5 and 6 ticks.
        Sheet s = new Sheet().palette(CLEAR, 0xffffffff);
        for (int i = 0; i < 13; i++)
            s.frame(2 + i, 2 + i, -1 - i / 2, -1 - i / 2, 0, 1).anim(i, 3 + i % 4);
        return s.toArray();
    }

    /**
     * Sheet 40: 0 heart, 1 coin, 2-11 digits, 12 x (standing on y 13 of the HUD), 14/15 page arrows,
     * 16/17 soft-key icons (standing on y 174), 19 the HUD's backdrop, 20 lock.
     */
    static byte[] icons() {
        Sheet s = new Sheet().palette(CLEAR, 0xffe02020, 0xffffe020, 0xffffffff, 0xff303030);
        s.frame(7, 7, 0, -7, 7, 1).frame(6, 6, 0, -6, 6, 2);
        for (int i = 0; i < 10; i++)
            s.frame(5, 7, 0, -7, 6, 3);
        // Two zero-size frames, this one and the one below, hold indices 13 and 18, so the later
        // frames keep the numbers above. The sheet has no animations.
        s.frame(5, 5, 0, -5, 6, 3).frame(0, 0, 0, 0, 0, 0);
        s.frame(4, 8, 0, -4, 4, 3).frame(4, 8, -4, -4, 4, 3);
        s.frame(10, 8, 0, -8, 10, 3).frame(10, 8, 0, -8, 10, 2).frame(0, 0, 0, 0, 0, 0);
        // 132 x 16 px, the full view width (33792 >> 8 in GameObject.inCamera) and the HUD's
        // height.
        s.frame(132, 16, 0, 0, 132, 4).frame(7, 8, 0, 0, 7, 2);
        return s.toArray();
    }

    /** Tile set id's 8 x 8 foreground tiles: 0 ground, 1 ground's top, 2 platform, 3 hazard. */
    static byte[] foregroundTiles(int id) {
        // Tile i uses colour i + 1, so tiles 0-2 take the set's three colours and tile 3, the
        // hazard, is the same red in every set. The numbers match Level's foreground bytes 0-3.
        int[][] colours = {{0xff805020, 0xff30a030, 0xffc09050}, {0xff606070, 0xff9090a0, 0xffb0b0c0}, {0xff503060, 0xff8050a0, 0xffa070c0}};
        int[] c = colours[id];
        return new Sheet().palette(CLEAR, c[0], c[1], c[2], 0xffff2020)
                .frame(8, 8, 0, 0, 8, 1).frame(8, 8, 0, 0, 8, 2).frame(8, 8, 0, 0, 8, 3).frame(8, 8, 0, 0, 8, 4)
                .toArray();
    }

    /** Tile set id's 8 x 8 background tiles: two shades of its sky. */
    static byte[] backgroundTiles(int id) {
        // Tiles 0 and 1 are the two values of Level's background checkerboard.
        int[][] colours = {{0xff6090e0, 0xff70a0f0}, {0xff405070, 0xff485878}, {0xff201838, 0xff282040}};
        return new Sheet().palette(CLEAR, colours[id][0], colours[id][1])
                .frame(8, 8, 0, 0, 8, 1).frame(8, 8, 0, 0, 8, 2).toArray();
    }

    // ---- images and tunes ----

    static void png(File out, String name, int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so rgb is a 24-bit colour.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        // Writes the image to the file; an existing file of that name is replaced.
        ImageIO.write(image, "png", new File(out, name));
    }

    /** A MIDI file of one quiet note. */
    static byte[] midi(int note) {
        // The track follows the standard MIDI events: at delta 0 a note-on on channel 1 at
        // velocity 40; after delta 0x83 0x60, the variable-length 3 * 128 + 96 = 480 ticks, a
        // note-off; then at delta 0 the end-of-track meta event.
        byte[] track = new Bytes().u8(0).u8(0x90).u8(note).u8(40).u8(0x83).u8(0x60).u8(0x80).u8(note).u8(0)
                .u8(0).u8(0xff).u8(0x2f).u8(0).toArray();
        Bytes b = new Bytes();
        // Header chunk of length 6: format 0, one track, 96 ticks per quarter note, so the note
        // lasts 480 / 96 = 5 quarter notes.
        b.bytes("MThd".getBytes()).be32(6).be16(0).be16(1).be16(96);
        b.bytes("MTrk".getBytes()).be32(track.length).bytes(track);
        return b.toArray();
    }

    /** Little-endian unless named otherwise. */
    static class Bytes {
        /**
         * ByteArrayOutputStream.write(int) keeps only the low 8 bits, which the multi-byte writers
         * rely on. s16/s32 emit low bytes first, and be16/be32 high bytes first, for the MIDI
         * chunks.
         */
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bytes u8(int v) { out.write(v); return this; }
        Bytes s16(int v) { return u8(v).u8(v >> 8); }
        Bytes s32(int v) { return s16(v).s16(v >> 16); }
        Bytes be16(int v) { return u8(v >> 8).u8(v); }
        Bytes be32(int v) { return be16(v >> 16).be16(v); }
        Bytes bytes(byte[] b) { out.write(b, 0, b.length); return this; }
        byte[] toArray() { return out.toByteArray(); }
    }
}
