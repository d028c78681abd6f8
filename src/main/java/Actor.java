/*
 * Models every entity that lives on the map: the player, enemies, hit effects, damage numbers,
 * thrown objects, drops and script-driven characters, all sharing the static player and world
 * references. Each tick() advances the animation, runs the actor's script, applies the action
 * state queued by setState, and then dispatches per-type logic on typeId. That logic covers player
 * input and combos, enemy hit reactions and AI, and effect or drop movement, and several of these
 * paths end in moveAndCollide. Action states are rows of five bytes in actionTable, and column 0
 * names the sprite action that setFrame and applyFrameMove turn into frames and velocities.
 * Scripts are short[] instructions from world.scripts that run back to back until one blocks on a
 * dialog, menu or scripted move, and resumeScript or nextScriptStep continues them later.
 */
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class Actor
{
    // ================= 位置 =================
    public int posX;                    // 当前X坐标
    /**
     * Screen y grows downward: landing checks test posY >= groundY while speedY is positive, so an
     * actor is in the air while posY is smaller than groundY.
     */
    public int posY;                    // 当前绘制Y坐标（跳跃时高于地面）
    public int groundY;                 // 地面Y坐标
    /**
     * Filled by world.loadSpriteDef in both load and init(int, int, int); reset() sets it to null,
     * and paint, collision and animation all dereference it.
     */
    public SpriteDef spriteDef;           // 当前角色使用的图结构定义

    // ================= 渲染与图层系统 =================
    private byte cachedFrame = -1;         // 缓存的显示帧
    /**
     * setFrame writes [1] and zeroes [2] and [3], then asks spriteDef.firstFrame for [0];
     * updateFrame hands the whole array to spriteDef.advance, which moves it on by one tick.
     */
    private int[] frameState = new int[4];  // 渲染状态（[0]当前图层帧，[1]逻辑帧动作，[2]子帧，[3]子帧计时）
    /**
     * When set, paintAt and paintWith draw nothing and rectOverlap reports no overlap for this
     * actor.
     */
    private boolean hidden;                   // 是否完全隐藏（渲染和碰撞）
    /**
     * Taken from the return value of spriteDef.advance in updateFrame and cleared by every
     * setFrame that actually changes the action, so it is false on the first tick of a new action.
     */
    public boolean animDone;             // 当前帧动画是否播放完毕
    /**
     * Copied from the sprite definition's imageIds by init(int); damage numbers overwrite entry 0
     * with entry 1 when they change action.
     */
    public short[] tileIds;              // 角色使用的图片索引
    /**
     * When set, both rectOverlap and the point-in-box boxOverlap return false for this actor.
     */
    private boolean noCollide;            // 是否不参与碰撞
    /**
     * Passed to spriteDef.advance; setFrame sets it from its third argument, and applyNextState
     * sets it true only when the state's column 4 equals 1.
     */
    private boolean keepLoop = true;       // 当前帧是否循环播放
    /**
     * Set on the attacker in findAttacker; updateEnemy clears it once the current animation ends,
     * and moveStep uses it to end a thrown object's flight on contact.
     */
    public boolean engaged;              // 本次攻击已命中目标
    /**
     * Set by findAttacker together with attacker; updatePlayer and updateEnemy consume it and
     * clear both in the same tick. On a damage number it marks a critical hit instead.
     */
    public boolean hasAttacker;          // 本帧被攻击
    /**
     * Raised when a defeated enemy is hit again, lowered in air juggles, and wrapped back to 0
     * once it reaches 8 in states 7, 15 and 16.
     */
    public byte combo;                   // 连续受击次数
    /**
     * Among the actors in world.bossList, only the one hit most recently keeps this set;
     * findAttacker clears it on the others.
     */
    public boolean pushed;
    /**
     * Set by setFrame so the next updateFrame call skips advancing, which shows the freshly chosen
     * first frame for one full tick.
     */
    public boolean dirty;                 // 当前帧状态已经设置但尚未进行动画播放

    // ================= 移动系统 =================
    public boolean moving;               // 是否处于脚本控制的移动
    /**
     * Set by script instruction 40 when it blocks; on arrival tick() calls resumeScript on that
     * actor and puts this back to -1.
     */
    private short waiterId = -1;             // 移动结束后需要继续执行脚本的角色索引
    /**
     * Sprite action started once, on the first moving tick, when timer is still 0.
     */
    private byte moveAction;           // 移动时使用的动作
    /**
     * tick() divides the MathUtil.hypot value of the remaining distance by this; a zero here
     * raises an exception that tick() catches, leaving steps at 0 so the actor does not advance.
     */
    public byte moveSpeed;             // 移动所需步数的除数
    /**
     * During a scripted move this is the destination, and in enemy state 21 it is the player
     * position recorded when the wind-up of state 20 ended.
     */
    private short targetX;               // 移动目标X
    private short targetY;               // 移动目标Y

    /**
     * Reassigned by enterStage every time a player-type actor is initialised; nearly every method
     * reads it to aim, range-check or credit hits.
     */
    public static Actor player;
    public static World world;
    /**
     * findAttacker adds each actor this attack has hit and refuses to hit an actor already listed;
     * applyNextState clears the list so every new state can hit again.
     */
    public ObjectList victims = new ObjectList(); // 本次攻击已命中的对象
    /**
     * The actor this one was created for; onTargetHit, spawnDamage, updateOrbit and the type 30
     * logic read it, and findAttacker and moveAndCollide use it to avoid hitting or blocking
     * against it.
     */
    public Actor owner;
    /**
     * Valid only while hasAttacker is set; the reaction code reads its actionTable row to choose
     * how this actor reacts.
     */
    public Actor attacker;
    /**
     * Set by script instruction 32 for the player and enemy sprites; it stops input and AI, and
     * dealDamage then takes no hp from this actor while still showing the number.
     */
    public boolean frozen = false;

    // 移动方向按位标志
    public static byte DIR_UP = 1;
    /**
     * Each direction is one bit, so XOR with 0xf reverses both axes at once and XOR with 3 or 12
     * reverses one axis.
     */
    public static byte DIR_DOWN = 2;
    public static byte DIR_LEFT = 4;
    public static byte DIR_RIGHT = 8;

    /**
     * tick() dispatches on this value: 10 to 14 run the player logic, 6, 7, 8, 9, 33, 35 and 36
     * run the enemy logic, and 2, 3, 16, 19, 20, 21, 22, 26, 30, 31 and 34 have their own small
     * updates.
     */
    public int typeId;          // 角色类型ID
    /**
     * 68 sets bits 0x04 and 0x40. Bit 0x40 stops tick() and, together with 0x10, hides the actor
     * in paint(). Bit 0x04 is the defeated flag that checkDefeated sets. Bit 1 means facing left, 8
     * skips per-type logic, and 0x100 marks a boss.
     */
    public int flags = 68;
    /**
     * findAttacker ignores hits while this is above 0, and only updatePlayer counts it down, one
     * per tick.
     */
    public byte cooldown;
    /**
     * Spawn point used by the AI as home, and by the rotating objects as the centre of rotation.
     */
    public short homeX;
    public short lastY;
    public short homeY;
    public short id;             // 角色ID（用于脚本和AI关联）
    public int moveDir;                // 移动方向按位标志（1=UP 2=DOWN 4=LEFT 8=RIGHT）
    /**
     * Load leaves the default 1 when the stored byte is 10 and otherwise copies that byte here.
     */
    public byte scale = 1;
    /**
     * Used as a tick count by the AI (retreat duration), as a once-only marker during scripted
     * moves, and as an angle in degrees by the rotating objects.
     */
    public short timer;
    /**
     * Ticks spent in the current state: applyNextState resets it to 0 and tick() adds 1 at the
     * end, so logic that tests phase == 0 runs on the first tick of a state only.
     */
    public short phase;
    /**
     * Attack state the player enters on the next attack press; it runs 11, 12, 13, 14 and back to
     * 11, and any miss, hit taken or skill resets it to 11.
     */
    public byte comboState;     // 玩家当前连招动作
    /**
     * Read from the level data in load; for enemies initBehavior uses entry 0 as their level.
     */
    private short[] pageTable;
    /**
     * Scratch arrays reused by getAttackBounds and getBodyBounds, so a returned array is
     * overwritten by the next call on the same actor.
     */
    private short[] attackBounds = new short[4];
    private short[] bodyBounds = new short[4];

    // ================= 碰撞系统 =================
    public short[] offsets = new short[4];   // 碰撞框偏移（左、上、右、下）
    /**
     * Scratch result of getWorldBox, overwritten on each call.
     */
    public short[] worldBox = new short[4];
    public short[] localBox = new short[4];  // 触发区域偏移（左、上、右、下）
    /**
     * Scratch result of getTriggerBox: localBox moved to the current posX and groundY.
     */
    public short[] absBox = new short[4];

    // ================= 物理属性 =================
    public short vx;       // 水平速度（负值向左，正值向右）
    /**
     * Added to both posY and groundY each tick, so it moves the actor along the floor without
     * changing its height above it.
     */
    public short vy;       // 地面方向的纵向速度
    /**
     * Negative values lift the actor; gravity is added every tick until landing code resets it.
     */
    public short speedY;   // 跳跃速度
    public short accelX;   // 水平加速度
    /**
     * Added to speedY each tick by moveAndCollide, moveStep and updateItem.
     */
    public short gravity;
    /**
     * Counted into the next-ground value that moveAndCollide tests against the bounds and tiles,
     * and zeroed there when the tile below is -1.
     */
    public short slideY;

    // ================= 动作状态 =================
    // 每行代表一个动作状态，格式为：
    // [0] 动作帧  [1] 受击类型  [2] 判定方式  [3] 攻击距离(×10)  [4] 循环标志/音效
    public byte[] actionTable;
    /**
     * Row index into actionTable; only applyNextState (or direct assignment by spawners) changes
     * it.
     */
    public byte actionState;  // 当前动作状态
    /**
     * State in force before the last applyNextState; chase() checks it for 6 to attack straight
     * after getting up.
     */
    public byte prevState;

    // 玩家连招各子帧的水平位移
    public static final byte[][] COMBO_PUSH = {{0, 0, 2, 0, 0, 0}, {0, 0, 8, 2, 0, 0}, {0, 0, 8, 3, 1, 0}, {0, 0, 8, 2, 0, 0}};
    /**
     * Row table for actors thrown by spawnThrown; PLAYER_ACTIONS is the player's table, set in enterStage.
     */
    public static byte[] THROWN_ACTIONS = {0, -1, -1, 1, 0, -1, -1, 1, 0, -1, -1, 1, 0, -1, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, 0,
            -1, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, -1, -1, -1, 0, 0,
            -1, -1, -1, 0, 2, -1, -1, -1, 0, 2, -1, -1, -1, -2, -1, -1, -1, -1, -1, -1};
    /**
     * Example row: state 11 starts at index 55 with {3, 0, -1, -1, -1}, so the first combo hit
     * plays sprite action 3 with hit type 0 and does not loop. Row 13 is {5, 1, -1, -1, -1}, and a
     * player hit by it in the ground flinches into state 16.
     */
    public static byte[] PLAYER_ACTIONS = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 10, -1, -1, -1, -1, 11, -1, -1, -1,
            -1, 10, -1, -1, -1, -1, 13, -1, -1, -1, -1, 12, -1, -1, -1, -1, 14, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0,
            -1, -1, -1, -1, 3, 0, -1, -1, -1, 4, 0, -1, -1, -1, 5, 1, -1, -1, -1, 6, 2, -1, -1, -1, 8, -1, -1, -1, -1,
            9, -1, -1, -1, -1, 19, 3, -1, -1, -1, 7, 1, -1, -1, -1, 17, 0, -1, -1, -1, 16, 1, -1, -1, -1, 15, 3, -1, -1,
            -1};

    // ================= 敌人状态机表与掉落表 =================
    public static final byte[] ACTIONS_A;
    /**
     * DROPS layout: [0] fixed drop item, [1]–[3] re-rolled by pickDrop, [4]–[5] id range for the
     * range drop, [6]–[7] gold range.
     */
    public static final short[] DROPS_A;
    /**
     * Each enemy table holds five bytes per state. In ACTIONS_A, row 11 is {3, 0, -1, 10, -1}:
     * action 3, hit type 0, range 100 px with the 12 px row limit. Rows 15 and 16 are all -1,
     * which makes updateEnemy treat type 33 as unable to be knocked down.
     */
    public static final byte[] ACTIONS_B;
    public static final short[] DROPS_B;
    public static byte[] ACTIONS_C;
    public static final short[] DROPS_C;
    public static byte[] ACTIONS_D;
    public static final short[] DROPS_D;
    public static byte[] ACTIONS_E;
    public static final short[] DROPS_E;
    public static byte[] ACTIONS_F;
    public static final short[] DROPS_F;

    /**
     * The initializer sees actionState while it is still 0, so nextState starts at 0; -1 means
     * nothing is queued.
     */
    public byte nextState = actionState;  // 等待切换的动作状态
    public boolean nextForce; // 切换时是否强制重设动作
    /**
     * Set by pickAttack to one of the attack states 11 to 14 or 20; until the first pick it stays
     * -1, which also keeps returnHome from starting.
     */
    public byte attackChoice = -1;    // 当前准备发动的攻击类型（-1表示无）
    public byte aiMode;

    public int level = 1;       // 角色等级
    public int hp = 0;          // 当前血量
    public int maxHp = 1;       // 最大血量
    public int mp = 0;          // 当前魔法
    public int maxMp = 1;       // 最大魔法
    public int damageBase = 0;    // 攻击基础伤害

    public int pageIndex = -1;       // 脚本页索引
    public int scriptPos = -1;       // 当前脚本执行位置
    public boolean scripted = false;         // 是否处于脚本控制中
    public boolean scriptBlocked; // 脚本是否暂停
    public Stack callStack = new Stack(); // 脚本调用堆栈
    public short waitCounter;       // 脚本等待计数器
    /**
     * Edge detector for the trigger box: a script starts only on the tick the player enters, and
     * this is cleared again once the player leaves.
     */
    public boolean wasNear;         // 上一轮是否玩家在附近
    public boolean summoned = false;
    /**
     * When set, this actor's attacks connect whatever the vertical distance between rows;
     * spawnShadow sets it.
     */
    public boolean hitsAnyRow = false;
    /**
     * Points at one of the static DROPS arrays, so every actor of a type shares and rewrites the
     * same array.
     */
    public short[] dropTable;    // 掉落表
    /**
     * Percent weights for dropSlots indexes 0 to 4; they sum to 79, and the remaining 21 percent
     * drop nothing.
     */
    public static final byte[] DROP_WEIGHTS;
    /**
     * Built lazily by pickDrop into 100 entries of slot numbers so that one random index from 0 to
     * 99 picks a weighted slot.
     */
    public static byte[] dropSlots;

    static {
        // Five bytes per state: action, hit type, row rule (1 means hits land and range applies
        // vertically in any row), range in tens of px, and loop flag or sound. ACTIONS_A has 115
        // bytes or 23 rows, so pickAttack also offers state 20, whose row {16, -1, 1, 20, -1}
        // reaches 200 px both ways.
        ACTIONS_A = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 3, 0, -1, 10, -1, 4, 0, -1, 8, -1, 5, 0, -1, 7, -1, 6, 0, -1, 10, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 16, -1, 1, 20, -1, 17, 2,
                -1, -1, 1, 18, 2, -1, -1, -1};
        // Here the fixed drop and the three re-rolled slots all start as item 51, the range drop
        // covers ids 0 to 20, and gold runs from 200 to 600.
        DROPS_A = new short[]{51, 51, 51, 51, 0, 20, 200, 600};
        ACTIONS_B = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 5, 0, -1, 10, -1, 3, 0, -1, 8, -1, 4, 0, -1, 8, -1, 6, 0, -1, 6, -1, 7, -1, -1, -1, -1, 8,
                -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        DROPS_B = new short[]{77, 46, 69, 47, 0, 10, 30, 100};
        ACTIONS_C = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 1, -1, -1, -1, 1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10,
                -1, -1, -1, -1, 11, -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 14, -1,
                -1, -1, -1, 2, 0, -1, 5, -1, 4, 0, -1, 15, -1, 3, 0, 1, 11, -1, 5, 0, -1, 11, -1, 6, -1, -1, -1, -1, 7,
                -1, -1, -1, -1, 8, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1};
        DROPS_C = new short[]{77, 56, 57, 58, 0, 30, 30, 400};
        ACTIONS_D = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 1, -1, -1, -1, 1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10,
                -1, -1, -1, -1, 11, -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 14, -1,
                -1, -1, -1, 2, 0, -1, 5, -1, 4, 0, -1, 7, -1, 3, 0, 1, 10, -1, 5, 0, -1, 7, -1, 6, -1, -1, -1, -1, 7,
                -1, -1, -1, -1, 8, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1};
        DROPS_D = new short[]{77, 57, 71, 59, 0, 30, 30, 400};
        ACTIONS_E = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 3, 0, -1, 10, -1, 4, 0, 1, 20, -1, 5, 0, 1, 25, -1, 6, 0, 1, 20, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        DROPS_E = new short[]{76, 76, 76, 76, 0, 30, 30, 400};
        ACTIONS_F = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 4, 0, -1, 8, -1, 3, 0, -1, 10, -1, 5, 0, -1, 10, -1, 6, 0, -1, 8, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        DROPS_F = new short[]{49, 49, 51, 50, 0, 30, 30, 400};
        // With these weights dropSlots gets 60 zeros, 10 ones, 4 twos, 4 threes, one 4 and 21
        // entries of -1.
        DROP_WEIGHTS = new byte[]{60, 10, 4, 4, 1};
    }

    /**
     * Copies the sprite's image ids into tileIds and raises the world's per-image reference count
     * only the first time, while tileIds is still null, so re-initialising an actor does not count
     * its images twice.
     */
    public final void init(int typeId) {
        world.loadSpriteDef(typeId);
        SpriteDef def = world.spriteDefs[typeId];
        boolean counted = tileIds != null;
        tileIds = new short[def.imageIds.length];
        for (int i = 0; i < def.imageIds.length; i++) {
            if (!counted) {
                world.imageRefCounts[def.imageIds[i]]++;
            }
            tileIds[i] = def.imageIds[i];
        }
    }

    /**
     * Reads one placed actor from the level stream, and the field order must match the stored
     * record exactly: an unused short, type, start action, flags, scale, page table size, x, y,
     * four trigger-box shorts and then the page table. Type 10 is replaced by the current player
     * type, and flag 0x100 registers the actor as a boss.
     */
    public final void load(DataInputStream stream, short id) throws Exception {
        this.id = id;
        stream.readShort();
        typeId = stream.readUnsignedByte();
        if (typeId == 10 && world.playerType != typeId) {
            typeId = world.playerType;
        }
        spriteDef = world.loadSpriteDef(typeId);
        init(typeId);
        int frameId = stream.readUnsignedByte();
        flags = stream.readInt();
        if ((flags & 0x100) != 0) {
            world.bossList.add(this);
        }
        byte scaleByte;
        if ((scaleByte = stream.readByte()) != 10) {
            scale = scaleByte;
        }

        // The stored byte is halved, so a value of 8 yields a four-entry page table.
        int pageTableSize = stream.readByte() >> 1;
        posX = stream.readShort();
        homeX = (short) posX;
        groundY = stream.readShort();
        lastY = (short) groundY;
        posY = groundY;
        homeY = (short) posY;

        // The trigger box is kept in the world's shared array at four shorts per id and copied
        // into localBox below; id << 2 and id * 4 address the same slot.
        world.actorBoxes[id * 4] = stream.readShort();
        world.actorBoxes[id * 4 + 1] = stream.readShort();
        world.actorBoxes[id * 4 + 2] = stream.readShort();
        world.actorBoxes[id * 4 + 3] = stream.readShort();

        pageTable = new short[pageTableSize];
        for (int i = 0; i < pageTableSize; i++) {
            pageTable[i] = stream.readShort();
        }

        System.arraycopy(world.actorBoxes, id << 2, localBox, 0, 4);
        // The start action is forced, so the actor's first frame and velocities come from it even
        // when the action id equals the previous one.
        setFrame(frameId, true, true);

        // Sprites with flag 2 take part in actor-versus-actor blocking with a small fixed box from
        // offset 0,0 to 1,1.
        if ((spriteDef.flags & 2) != 0) {
            offsets[0] = 0;
            offsets[1] = 0;
            offsets[2] = 1;
            offsets[3] = 1;
        }

        // Level 1 is applied for now; initBehavior later raises enemies to the level stored in
        // pageTable[0].
        actionState = 0;
        setLevel(1);
    }

    /**
     * Builds an actor that does not come from level data, for example the portrait of a script
     * talk box: it gets an empty page table and trigger box made of -1 values. Returns this so the
     * call can be chained.
     */
    public final Actor init(int id, int typeId, int frameId) {
        this.id = (short) id;
        this.typeId = typeId;
        spriteDef = world.loadSpriteDef(typeId);
        init(typeId);
        // Four -1 entries give a level of -1 if initBehavior later reads pageTable[0] for an enemy
        // type.
        pageTable = new short[]{-1, -1, -1, -1};
        localBox = new short[]{-1, -1, -1, -1};

        setFrame(frameId, true, true);
        if ((spriteDef.flags & 2) != 0) {
            offsets[0] = 0;
            offsets[1] = 0;
            offsets[2] = 1;
            offsets[3] = 1;
        }

        prevState = 0;
        actionState = 0;
        setLevel(1);
        return this;
    }

    /**
     * Actors whose id is below world.persistentActorCount are not wiped: they only get flags 20
     * (0x10 and 0x04), which hides them and marks them defeated. Every other actor is cleared for
     * reuse and gets flags 84, which adds 0x40 so tick() also skips it.
     */
    public final void reset() {
        if (id < world.persistentActorCount && id >= 0) {
            flags = 20;
            return;
        }
        actionTable = null;
        prevState = 0;
        actionState = 0;
        attacker = null;
        engaged = false;
        hasAttacker = false;
        for (int i = 0; i < localBox.length; i++) {
            localBox[i] = 0;
            absBox[i] = 0;
            offsets[i] = 0;
            worldBox[i] = 0;
        }

        id = 0;
        timer = 0;
        phase = 0;
        typeId = 0;
        accelX = 0;
        gravity = 0;
        slideY = 0;
        moveDir = 0;
        // Assigned directly rather than through setFlag, so world.refreshActorList is not called
        // here.
        flags = 84;
        owner = null;
        scale = 1;
        homeX = 0;
        lastY = 0;
        homeY = 0;
        pageTable = null;
        comboState = 0;
        animDone = false;

        clearFrames();
        spriteDef = null;
        tileIds = null;
        keepLoop = true;
        noCollide = false;

        posX = 0;
        groundY = 0;
        posY = 0;
        vx = 0;
        vy = 0;
        speedY = 0;
    }

    /**
     * True when any bit of flag is set, so a multi-bit mask such as 68 tests for either bit.
     */
    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Changing bit 0x10 or 0x40, which decide whether the actor is drawn and ticked, makes the
     * world rebuild its active list; a call with 68 or 80 does this, a call with 1 does not.
     */
    public final void setFlag(int flag, boolean on) {
        if (on) flags |= flag;
        else flags &= ~flag;

        if ((flag & 0x10) != 0 || (flag & 0x40) != 0) {
            world.refreshActorList();
        }
    }

    /**
     * Row-major lookup of five bytes per row: row 11 column 3 reads index 58.
     */
    private int tableValue(int row, int col) {
        return actionTable[row * 5 + col];
    }

    /**
     * Always returns one horizontal and one vertical bit; ties go to LEFT and UP. Example: self at
     * (100, 50) and other at (150, 80) gives RIGHT|DOWN, which is 10.
     */
    private byte directionTo(Actor other) {
        byte dir = 0;
        if (posX >= other.posX) dir = DIR_LEFT;
        else if (posX < other.posX) dir = DIR_RIGHT;
        if (groundY >= other.groundY) dir |= DIR_UP;
        else if (groundY < other.groundY) dir |= DIR_DOWN;
        return dir;
    }

    // 玩家角色进入场景：新游戏、读档或切换地图
    private void enterStage() {
        // The player starts with combo step 11 and a queued idle state; the small offsets box lets
        // it block and be blocked by other actors.
        comboState = 11;
        setState((byte) 0);
        actionTable = PLAYER_ACTIONS;
        offsets[0] = -1;
        offsets[1] = -1;
        offsets[2] = 1;
        offsets[3] = 1;
        world.comboCount = 0;

        // With no map change, in-map warp or save load pending, this is a fresh game: starting
        // items, equipment, level 1 and full hp and mp.
        if (!world.mapChanged && !world.warpingInMap && !world.loadingSave) {
            player = this;
            world.resetPlayerData();
            world.resetQuests();
            world.resetInventory();
            world.addItem(0, 1, true);
            world.addItem(10, 1, true);
            world.addItem(17, 1, true);
            world.addItem(24, 1, true);
            world.addItem(31, 1, true);
            world.addItem(38, 1, true);
            world.addItem(68, 15, true);
            world.addItem(69, 5, true);
            world.equipDefaults();
            level = 1;
            world.updatePlayerStats();
            refillHp();
            refillMp();
        } else {
            // A spawn point left by changeMap overrides the position stored in the level data; -1
            // means none was given.
            if (world.spawnX != -1) {
                posX = world.spawnX;
                groundY = world.spawnY;
                posY = groundY;
            }
            if (world.loadingSave) {
                level = world.savedLevel;
                hp = world.savedHp;
                mp = world.savedMp;
                maxMp = world.savedMaxMp;
                maxHp = world.savedMaxHp;
            } else {
                // Stats are copied from the previous player object, which is why player is
                // reassigned only after this copy.
                level = player.level;
                hp = player.hp;
                mp = player.mp;
                maxMp = player.maxMp;
                maxHp = player.maxHp;
            }

            // Facing comes from the spawn request, and entering a different map also resets the
            // best combo.
            setFlag(1, world.spawnFacingLeft);
            if (world.mapChanged) world.maxCombo = 0;
            player = this;
        }

        // The transfer request is consumed here so that later map loads do not reuse it.
        world.warpingInMap = false;
        world.mapChanged = false;
        world.spawnX = -1;
        world.spawnY = -1;
    }

    /**
     * Turns held direction keys into facing, movement bits and walking velocity. Releases stop one
     * axis and return to idle once both axes are still. Nothing happens while the actor is
     * defeated (flag 4), frozen, or, unless always is true, while a dialog is open.
     */
    public final void handleInput(boolean always) {
        if (!always && world.screen().activeDialog() != null || hasFlag(4)) return;
        if (this.frozen) return;

        // 左右方向键
        if (world.isKeyDown(1)) {
            // The opposite bit is cleared first so that applyFrameMove sees only LEFT and gives vx
            // a negative sign.
            moveDir &= ~DIR_RIGHT;
            moveDir |= DIR_LEFT;
            setFlag(1, true);
            applyFrameMove(1);
            setFrame(1, false, true);
        } else if (world.isKeyDown(2)) {
            moveDir &= ~DIR_LEFT;
            moveDir |= DIR_RIGHT;
            setFlag(1, false);
            setFrame(1, false, true);
            applyFrameMove(1);
        }

        // 上下方向键
        if (world.isKeyDown(4)) {
            moveDir &= ~DIR_DOWN;
            moveDir |= DIR_UP;
            // Vertical walking uses sprite action 2; UP was set just above, so applyFrameMove
            // negates vy and the actor moves up.
            applyFrameMove(2);
            setFrame(1, false, true);
        } else if (world.isKeyDown(8)) {
            moveDir &= ~DIR_UP;
            moveDir |= DIR_DOWN;
            applyFrameMove(2);
            setFrame(1, false, true);
        }

        // 松开按键
        if (world.isKeyReleased(4)) {
            // Releasing a vertical key stops vy, and when vx is also 0 all direction bits clear
            // and idle is queued with a forced restart.
            moveDir &= ~DIR_UP;
            vy = 0;
            if (vx == 0) {
                moveDir = 0;
                queueState((byte) 0, true);
            }
        }
        if (world.isKeyReleased(8)) {
            moveDir &= ~DIR_DOWN;
            vy = 0;
            if (vx == 0) {
                moveDir = 0;
                queueState((byte) 0, true);
            }
        }
        if (world.isKeyReleased(1)) {
            moveDir &= ~DIR_LEFT;
            vx = 0;
            if (vy == 0) {
                moveDir = 0;
                queueState((byte) 0, true);
            }
        }
        if (world.isKeyReleased(2)) {
            moveDir &= ~DIR_RIGHT;
            vx = 0;
            if (vy == 0) {
                moveDir = 0;
                queueState((byte) 0, true);
            }
        }

        // 攻击 / 技能
        if (world.isKeyPressed(0x10)) {
            // An attack press starts the current combo step and returns, so skills are only
            // checked on ticks without an attack press.
            if (!world.inputLocked) {
                setState(comboState);
                return;
            }
        } else {
            handleSkills();
        }
    }

    /**
     * The five skill keys are tested in a fixed order and the first one pressed wins. The two item
     * keys then use the item in hotkey slot 0 or 1, where 0 means the slot is empty; both clear
     * all keys even when the slot is empty.
     */
    private void handleSkills() {
        if (this.frozen) return;
        if (world.inputLocked) return;

        if (world.isKeyPressed(0x80)) { world.useSkill(0x80); return; }
        if (world.isKeyPressed(0x100)) { world.useSkill(0x100); return; }
        if (world.isKeyPressed(0x200)) { world.useSkill(0x200); return; }
        if (world.isKeyPressed(0x400)) { world.useSkill(0x400); return; }
        if (world.isKeyPressed(0x800)) { world.useSkill(0x800); return; }

        if (world.isKeyPressed(0x1000)) {
            world.clearKeys();
            if (world.hotkeyItems[0] > 0) {
                world.useItem(world.items[world.hotkeyItems[0]]);
                return;
            }
        } else if (world.isKeyPressed(0x2000)) {
            world.clearKeys();
            if (world.hotkeyItems[1] > 0) {
                world.useItem(world.items[world.hotkeyItems[1]]);
            }
        }
    }

    private boolean hasVictims() {
        return this.victims.size > 0;
    }

    // 玩家角色每帧逻辑
    private void updatePlayer() {
        // While a scripted battle scene runs, the player does nothing here: no hits, input or
        // movement.
        if (world.inBattleScene) return;

        findAttacker();
        // While the current attack has victims the timer stays at 0; once applyNextState clears
        // the list it counts up, and at 21 the combo chain resets to step 11.
        if (hasVictims()) {
            world.hitTimer = 0;
            world.attackLanded = true;
        }
        if (world.attackLanded) {
            world.hitTimer++;
            if (world.hitTimer > 20) {
                world.attackLanded = false;
                comboState = 11;
            }
        }
        world.updateCombo();
        // A hit taken cancels the combo chain and picks a reaction state from the attacker's hit
        // type, then settles damage and checks for defeat.
        if (hasAttacker) {
            // Hits from actors this player owns are ignored, but the attacker is still cleared
            // below.
            if (attacker.owner != this) {
                comboState = 11;
                if (attacker.actionTable != null) {
                    // Hit types for a grounded player: 3 gives state 5 with vx stopped, 2 gives
                    // state 3, 1 gives state 16, and anything else gives 15. A player already in
                    // state 3, 4 or 5 always goes to state 3.
                    byte hitType = attacker.actionTable[attacker.actionState * 5 + 1];
                    // The player turns to face the opposite way to the attacker, and moveDir is
                    // set so that the knockback action applied below gets its sign from it.
                    moveDir = attacker.hasFlag(1) ? DIR_RIGHT : DIR_LEFT;
                    setFlag(1, !attacker.hasFlag(1));
                    boolean airborne = actionState == 5 || actionState == 3 || actionState == 4;
                    if (!airborne) {
                        if (hitType == 3) {
                            setState((byte) 5);
                            vx = 0;
                        } else if (hitType != 2) {
                            if (hitType == 1) {
                                setState((byte) 16);
                            } else {
                                setState((byte) 15);
                            }
                        } else {
                            setState((byte) 3);
                        }
                    } else {
                        setState((byte) 3);
                    }
                } else if (attacker.typeId == 16) {
                    setState((byte) 16);
                } else {
                    setState((byte) 3);
                }
                // Damage must be settled while attacker is still set: the hit effect spawned by
                // dealDamage reads this actor's attacker in onTargetHit.
                dealDamage(attacker, this);
                // A hit on the player resets its running combo counter.
                world.comboCount = 0;
                phase = 0;
                timer = 0;
                // Defeat overrides the reaction chosen above, because only the last state queued
                // before applyNextState takes effect.
                checkDefeated();
                if (hasFlag(4)) {
                    setState((byte) 3);
                }
            }
            hasAttacker = false;
            attacker = null;
            // The reaction starts in this same tick instead of waiting for the next tick() to
            // apply the queue.
            applyNextState();
        }
        // Checked every tick, so experience gained elsewhere still raises the level here.
        levelUpIfNeeded();
        if (cooldown > 0) {
            cooldown--;
        }
        // States 0 to 2 take input; 3, 4 and 5 are knockdown and landing; 6 and 7 recover; 8 ends
        // the game; 11 to 14 are combo steps; 15 and 16 are flinches; 17 and 19 to 21 spawn
        // effects.
        switch (actionState) {
            case 0:
                handleInput(true);
                break;
            case 1:
            case 2:
                handleInput(true);
                break;
            case 3:
                // State 3 waits until the actor is falling (speedY above 0), while states 4 and 5
                // also land when speedY is exactly 0.
                if (posY >= groundY && speedY > 0) {
                    posY = groundY;
                    setState((byte) 4);
                }
                break;
            case 4:
                if (posY >= groundY && speedY >= 0) {
                    posY = groundY;
                    setState((byte) 7);
                }
                break;
            case 5:
                if (posY >= groundY && speedY >= 0) {
                    posY = groundY;
                    setState((byte) 4);
                }
                break;
            case 6:
                // State 6 plays out its animation and then returns control to input.
                if (animDone) {
                    setState((byte) 0);
                }
                break;
            case 7:
                combo = 0;
                if (animDone) {
                    if (hasFlag(4)) {
                        setState((byte) 8);
                        break;
                    }
                    // findAttacker requires cooldown to be 0, so the player cannot be hit for 10
                    // ticks after getting up.
                    cooldown = 10;
                    // After getting up, the player enters state 6 with the 10-tick cooldown
                    // already set.
                    setState((byte) 6);
                }
                break;
            case 8:
                // The end of the defeat animation ends the whole game through world.gameOver.
                if (animDone) {
                    world.gameOver = true;
                }
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                // Forward push comes from COMBO_PUSH by sub-frame, negated when facing left. For
                // example, step 13 (row 2) at sub-frame 2 pushes 8 px. Sub-frames past the row
                // keep the last vx.
                if (getSubFrame() < COMBO_PUSH[comboState - 11].length) {
                    vx = (short) COMBO_PUSH[comboState - 11][getSubFrame()];
                    if (hasFlag(1)) {
                        vx = (short) -vx;
                    }
                }
                // phase is 0 only on the first tick of the state, so one type 30 actor is spawned
                // per combo step, using the current action id as its frame.
                if (phase == 0) {
                    world.spawnActor(30, getFrame(), true, this);
                }
                // A combo step that connected advances to the next step when its animation ends,
                // and step 14 wraps to 11. Example: hitting with 14 gives 15, which is above 14,
                // so the next press starts at 11 again.
                if (hasVictims()) {
                    if (animDone) {
                        if (comboState + 1 > 14) {
                            comboState = 11;
                        } else {
                            comboState++;
                        }
                        setState((byte) 0);
                        handleInput(true);
                        break;
                    }
                    // While a connected hit plays, a skill may cancel it, and a state change
                    // queued that way adds 2 to world.hitCount.
                    if (getFrame() > 1) {
                        handleSkills();
                        if (nextState != actionState) {
                            world.hitCount += 2;
                        }
                    }
                    break;
                }
                // A step that missed resets the chain to 11 and clears keys, so a buffered press
                // does not start step 12.
                if (animDone) {
                    comboState = 11;
                    setState((byte) 0);
                    world.clearKeys();
                    handleInput(true);
                }
                handleSkills();
                break;
            case 15:
            case 16:
                if (animDone) {
                    setState((byte) 0);
                }
                break;
            case 17:
                {
                    // State 17 spawns its effect once and counts one hit.
                    if (phase == 0) {
                        world.spawnActor(30, getFrame(), true, this);
                        world.hitCount++;
                    }
                    // Forward push by sub-frame, negated when facing left: sub-frame 3 pushes 2 px
                    // and sub-frame 4 pushes 1 px.
                    byte[] steps = {0, 0, 0, 2, 1};
                    if (getSubFrame() < steps.length) {
                        vx = (short) steps[getSubFrame()];
                        if (hasFlag(1)) {
                            vx = (short) -vx;
                        }
                    }
                    if (animDone) {
                        comboState = 11;
                        setState((byte) 0);
                    }
                    break;
                }
            case 18:
                if (animDone) {
                    setState((byte) 0);
                }
                break;
            case 19:
                victims.clear();
                if (phase == 0) {
                    world.spawnActor(30, getFrame(), true, this);
                }
                if (animDone) {
                    comboState = 11;
                    setState((byte) 0);
                }
                break;
            case 20:
                // This state spawns on its second tick (phase 1) rather than its first, and the
                // type 31 actor takes over the player's level.
                if (phase == 1) {
                    world.spawnActor(30, getFrame(), true, this);
                    world.spawnActor(31, 0, true, this).setLevel(level);
                    world.hitCount++;
                }
                if (animDone) {
                    comboState = 11;
                    setState((byte) 0);
                }
                break;
            case 21:
                // State 21 lasts a fixed 22 ticks rather than waiting on animDone; the ring is
                // spawned once, on the first tick.
                if (phase == 0) {
                    spawnSpark(this);
                    world.hitCount++;
                    break;
                }
                if (phase >= 22) {
                    comboState = 11;
                    setState((byte) 0);
                }
                break;
            default:
                if (animDone) {
                    setState((byte) 0);
                }
                break;
        }
        // Velocities set by input, reactions or combo pushes this tick are applied here, after all
        // state logic.
        moveAndCollide();
    }

    /**
     * Starts a scripted battle scene: world.inBattleScene stops the player logic and reduces every
     * other actor except type 1 to animation only. The camera jumps to the battle target, and
     * every member of every group is brought to a stop.
     */
    private void enterBattle(Actor attacker, Actor battleTarget) {
        // Clearing flag 8 lets this actor run its own script and type logic again inside tick().
        setFlag(8, false);

        world.battleActor = this;    // 记录战斗发起者
        world.inBattleScene = true;  // 设置战斗中标志

        // 镜头跟随战斗目标
        if (battleTarget != null) {
            world.cameraTarget = battleTarget;
            world.scrollCameraX(world.cameraTarget.posX, 0, 0, true);
            world.scrollCameraY(world.cameraTarget.groundY, 0, 0, true);
            world.updateCamera();
        }

        // 清空自己与同组单位的速度
        for (int i = 0; i < world.groupCount; i++) {
            // The group that lists this actor's id becomes world.currentGroup.
            for (int j = 0; j < world.groupSizes[i]; j++) {
                if (world.groupMembers[i][j] == id && world.currentGroup != i) {
                    world.currentGroup = i;
                }
                gravity = 0;
                speedY = 0;
                vy = 0;
                vx = 0;
                Actor member = world.getActor(world.groupMembers[i][j]);
                member.gravity = 0;
                member.speedY = 0;
                member.vy = 0;
                member.vx = 0;
            }
        }
    }

    /**
     * Throws a type 22 object from 40 px above the thrower on an arc toward targetX. It starts
     * with speedY -18 and gravity 3, and its horizontal speed grows with the distance.
     */
    private static void spawnThrown(Actor actor, int typeId, int frame, int targetX) {
        Actor spawned = world.spawnActor(typeId, frame, false, actor);
        spawned.level = actor.level;
        spawned.posX = actor.posX;
        spawned.posY = actor.posY - 40;
        spawned.groundY = actor.groundY;
        spawned.homeX = (short) actor.posX;
        spawned.lastY = (short) (actor.posY - 40);
        spawned.homeY = (short) actor.groundY;
        spawned.actionTable = THROWN_ACTIONS;
        spawned.setState((byte) 11);
        spawned.setFrame(frame, true, true);
        spawned.onSpawn();
        // Only the horizontal distance matters; the sign of vx comes from the thrower's facing,
        // not from the direction of the target.
        int dx = targetX - spawned.posX;
        spawned.speedY = -18;
        // Example: a target 180 px away gives 180 / 18 = 10, plus 4, so vx is 14, or -14 when
        // facing left.
        spawned.vx = (short) (Math.abs(dx / -spawned.speedY) + 4);
        spawned.gravity = 3;
        spawned.setLevel(actor.level);
        spawned.setFlag(1, actor.hasFlag(1));
        if (spawned.hasFlag(1)) {
            spawned.vx = (short) -spawned.vx;
        }
    }

    /**
     * Thrown-object update with no tile or bounds checks. During action 0 it flies until it hits
     * something (engaged) or is exactly back on its ground line, then it moves to the next action
     * and stops. It removes itself when that later animation ends.
     */
    private void moveStep() {
        if (getFrame() == 0) {
            if (engaged || posY == groundY) {
                setFrame(getFrame() + 1, true, true);
                gravity = 0;
                speedY = 0;
                vx = 0;
            }
        } else if (animDone) {
            endAction();
        }
        // The landing clamp below sets posY equal to groundY, which is the exact equality the
        // action 0 check tests on the next tick.
        vx += accelX;
        posX += vx;
        speedY += gravity;
        posY += speedY + vy;
        groundY += vy;
        if (posY >= groundY && speedY > 0) {
            posY = groundY;
        }
    }

    // 敌人每帧逻辑：处理受击
    private void updateEnemy() {
        findAttacker();
        if (engaged && animDone) {
            engaged = false;
        }
        if (hasAttacker) {
            // Actors without an action table, such as effects, hit with type 1.
            byte hitType = attacker.actionTable != null ? attacker.actionTable[attacker.actionState * 5 + 1] : (byte) 1;
            // An enemy whose rows 15 and 16 both have an action can be knocked down; otherwise
            // noKnockdown is 1 and it only reacts while airborne. Example: ACTIONS_A has -1 in
            // both rows, so type 33 is set to 1; ACTIONS_B has actions 7 and 8 there, so type 6 is
            // set to 0.
            int noKnockdown = tableValue(15, 0) != -1 && tableValue(16, 0) != -1 ? 0 : 1;
            // The enemy turns toward the attacker, with flag 1 (facing left) set when the attacker
            // stands to its left.
            moveDir = attacker.hasFlag(1) ? DIR_RIGHT : DIR_LEFT;
            setFlag(1, attacker.posX < posX);
            dealDamage(attacker, this);
            checkDefeated();
            // Unlike the player check, an enemy also counts as airborne whenever its drawn y
            // differs from its ground.
            boolean airborne = actionState == 5 || actionState == 3 || actionState == 4 || posY != groundY;
            // A defeated enemy always goes to state 3, adding to combo so repeated hits keep it
            // juggled.
            if (hasFlag(4)) {
                combo++;
                setState((byte) 3);
            } else if (hitType == 2) {
                if (noKnockdown != 0) {
                    if (airborne) {
                        setState((byte) 3);
                    }
                } else if (airborne) {
                    setState((byte) 3);
                } else if (actionMotion(tableValue(3, 0))[2] == 0) {
                    setState((byte) 16);
                } else {
                    setState((byte) 3);
                }
            } else if (hitType == 3) {
                // Hit type 3 while airborne and unable to be knocked down gives state 5 and lowers
                // the combo count; on the ground it gives state 5 only when that action has a jump
                // speed.
                if (noKnockdown != 0) {
                    if (airborne) {
                        if (combo > 0) {
                            combo--;
                        }
                        setState((byte) 5);
                    } else if (actionMotion(tableValue(5, 0))[2] != 0) {
                        setState((byte) 5);
                    }
                } else if (actionMotion(tableValue(5, 0))[2] == 0) {
                    setState((byte) 16);
                } else {
                    setState((byte) 5);
                }
            } else if (hitType == 0) {
                if (noKnockdown != 0) {
                    if (airborne) {
                        setState((byte) 3);
                    }
                } else if (airborne) {
                    setState((byte) 3);
                } else {
                    setState((byte) 15);
                }
            } else if (hitType == 1) {
                if (noKnockdown != 0) {
                    if (airborne) {
                        setState((byte) 3);
                    }
                } else if (airborne) {
                    setState((byte) 3);
                } else {
                    setState((byte) 16);
                }
            } else if (hitType == 4) {
                if (noKnockdown != 0) {
                    if (airborne) {
                        setState((byte) 3);
                    }
                } else {
                    // Hit type 4 sends the actor into state 17, sliding with accelX ±3 in the
                    // direction of its current vx.
                    setState((byte) 17);
                    if (vx < 0) {
                        accelX = -3;
                    } else {
                        accelX = 3;
                    }
                }
            } else if (noKnockdown != 0) {
                if (airborne) {
                    setState((byte) 3);
                }
            } else if (airborne) {
                setState((byte) 3);
            } else {
                setState((byte) 15);
            }
            // The attacker is released and the reaction applied in the same tick, as in
            // updatePlayer.
            hasAttacker = false;
            attacker = null;
            applyNextState();
        }
        updateEnemyState();
    }

    /**
     * Marks the actor defeated and queues the knockdown state; it takes effect at the next
     * applyNextState.
     */
    public final void stun() {
        setFlag(4, true);
        setState((byte) 3);
    }

    /**
     * Brings an actor back for a script: idle state, visible, ticking and not defeated (flags
     * 0x40, 0x10 and 0x04 cleared), with hp and mp refilled.
     */
    private void resetState() {
        setState((byte) 0);
        setFlag(84, false);
        refillHp();
        refillMp();
    }

    /**
     * Spawns a type 2 effect at the given point for actor; onSpawn then calls onTargetHit, which
     * picks the effect's frame.
     */
    private static Actor spawnHitEffect(Actor actor, int x, int y, int ground) {
        Actor effect = world.spawnActor(2, 7, false, actor);
        effect.posX = x;
        effect.posY = y;
        effect.groundY = ground;
        effect.onSpawn();
        return effect;
    }

    // 命中特效：根据攻击者的动作选择特效帧
    private void onTargetHit() {
        // owner is the hit actor and owner.attacker its attacker. Player states 11–14 map to effects
        // 0–3, 20 to 4, 19 to 5 and 21 to 6; anything else uses 7.
        moveDir |= owner.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
        // The effect faces the opposite way to the actor it belongs to.
        setFlag(1, !owner.hasFlag(1));
        // With no attacker recorded, the effect keeps the action it was spawned with.
        if (owner.attacker != null) {
            byte state = owner.attacker.actionState;
            if (owner.attacker == player) {
                if (state == 11) {
                    setAction(0, true);
                    return;
                }
                if (state == 12) {
                    setAction(1, true);
                    return;
                }
                if (state == 13) {
                    setAction(2, true);
                    return;
                }
                if (state == 14) {
                    setAction(3, true);
                    return;
                }
                if (state == 20) {
                    setAction(4, true);
                    return;
                }
                if (state == 19) {
                    setAction(5, true);
                    return;
                }
                if (state == 21) {
                    setAction(6, true);
                    return;
                }
                setAction(7, true);
                return;
            }
            setAction(7, true);
        }
    }

    /**
     * Flags 68 (0x40 and 0x04) stop the effect from ticking and drawing once its animation ends.
     */
    private void updateHitEffect() {
        if (animDone) {
            setFlag(68, true);
        }
    }

    /**
     * Damage number (type 3): hp carries the amount, with 0 drawing the miss frame, and hasAttacker
     * marks a critical.
     */
    private static Actor spawnDamage(Actor actor, int amount, boolean critical) {
        // hp is set before onSpawn so that paint and updateNumber already see the amount.
        Actor damage = world.spawnActor(3, 0, false, actor);
        damage.hp = amount;
        damage.hasAttacker = critical;
        damage.onSpawn();
        // bodyEdge returns the owner's current body box edge at index 0 (left) and index 2
        // (right), relative to its position.
        int offsetX = damage.owner.bodyEdge(0, false);
        int offsetY = damage.owner.bodyEdge(2, false);
        if (offsetX < 0) {
            offsetX = -offsetX;
        }
        if (offsetY < 0) {
            offsetY = -offsetY;
        }
        // The number appears on the owner unless the owner is an enemy-side sprite with a body
        // edge more than 80 px from its centre. In that case it appears 30 px in front of the
        // player, so large bodies still show it near the fight.
        if (offsetX <= 80 && offsetY <= 80 || (damage.owner.spriteDef.flags & 4) == 0) {
            damage.copyPosition(damage.owner);
        } else {
            damage.copyPosition(player);
            if (player.hasFlag(1)) {
                damage.posX -= 30;
            } else {
                damage.posX += 30;
            }
        }
        damage.moveDir |= damage.owner.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
        damage.setFlag(1, damage.owner.hasFlag(1));
        // The number sits 10 px below the owner's ground line and is drawn 46 px above that.
        damage.groundY += 10;
        damage.posY = damage.groundY - 46;
        // Restarts the current action with force, which also applies its motion from the sprite
        // data.
        damage.setAction(damage.getFrame(), true);
        // A hit effect is placed at the same spot and belongs to the actor that was hit.
        spawnHitEffect(damage.owner, damage.posX, damage.posY, damage.groundY);
        return damage;
    }

    /**
     * Damage number life cycle, counted with phase: action 0 holds for 2 ticks, then action 1
     * swaps to the second digit image, and 6 ticks later the number removes itself. It resets
     * phase itself because no queued state is involved.
     */
    private void updateNumber() {
        switch (getFrame()) {
            case 0:
                if (phase == 2) {
                    setAction(1, true);
                    phase = 0;
                }
                break;
            case 1:
                tileIds[0] = tileIds[1];
                if (phase == 6) {
                    setFlag(68, true);
                    phase = 0;
                }
                break;
            default:
                break;
        }
        moveAndCollide();
    }

    /**
     * Records the spawn request and switches screens. Map ids 6 and above return to the title and
     * deactivate the game, and a different non-negative map loads with mapChanged set. Anything
     * else warps within the current map to sceneMode. enterStage later reads these values when the
     * player is rebuilt.
     */
    private static void changeMap(short targetMap, short sceneMode, int spawnX, int spawnY, boolean facingLeft) {
        world.spawnX = spawnX;
        world.spawnY = spawnY;
        world.targetSceneMode = sceneMode;
        world.targetMap = targetMap;
        world.spawnFacingLeft = facingLeft;
        world.clearKeys();
        if (targetMap >= 6) {
            world.setGameActive(false);
            world.screen().switchState(GameScreen.TITLE, 7, null);
            return;
        }
        if (world.currentMap != targetMap && targetMap >= 0) {
            world.mapChanged = true;
            world.screen().switchState(GameScreen.LOADING, 7, null);
            return;
        }
        world.sceneMode = sceneMode;
        world.warpingInMap = true;
        world.screen().switchState(GameScreen.LOADING, 7, null);
    }

    /**
     * A queued state is applied only when its row has an action (column 0 >= 0); otherwise the
     * queue stays. victims is cleared so the new attack can hit again, and a column 4 value of 1
     * makes the action loop.
     */
    private void applyNextState() {
        // A negative value means nothing is queued, and actors without a table never change state
        // this way.
        if (this.nextState < 0) return;
        if (this.actionTable == null) return;
        byte nextAction = this.actionTable[this.nextState * 5 + 0];
        if (nextAction < 0) return;
        // phase restarts so per-state timers count from the state's first tick, and prevState
        // keeps the outgoing state for chase().
        this.phase = 0;
        this.prevState = this.actionState;
        this.actionState = this.nextState;
        this.setAction(nextAction, this.nextForce);
        this.victims.clear();
        // Column 4 value 1 means loop; any other value, including sound codes, plays the action
        // once.
        this.keepLoop = (this.actionTable[this.nextState * 5 + 4] == 1);
        this.nextState = -1;
    }

    /**
     * Only one state can wait at a time: a later call before applyNextState overwrites the earlier
     * one, which is how defeat overrides a hit reaction.
     */
    private void queueState(byte s, boolean f) {
        if (s < 0) return;
        if (this.actionTable == null) return;
        this.nextState = s;
        this.nextForce = f;
    }

    /**
     * Always forced, so the action restarts even when it equals the current one.
     */
    public final void setState(byte s) {
        queueState(s, true);
    }

    /**
     * After setFrame the current action always equals action, so velocities are loaded from the
     * sprite data when force is true; an unforced call leaves vx, vy, speedY and gravity
     * untouched.
     */
    public final void setAction(int action, boolean force) {
        setFrame(action, force, true);
        if (force || getFrame() != action) {
            applyFrameMove(action);
        }
    }

    /**
     * actionData holds 5 bytes per action. Bits 1, 2, 4 and 8 of byte 0 choose which of vx, vy,
     * speedY and gravity are taken from bytes 1–4. vx is negated for leftward movement or left
     * facing, and vy for upward movement. accelX is always cleared.
     */
    private void applyFrameMove(int action) {
        // Example: a row of {0x05, 6, 0, -12, 0} for an actor facing left sets vx to -6 and speedY
        // to -12 and leaves vy and gravity unchanged.
        byte[] defData = spriteDef.actionData;
        int base = action * 5;
        byte moveFlags = defData[base + 0];
        if ((moveFlags & 0x01) != 0) {
            vx = defData[base + 1];
            if ((moveDir & DIR_LEFT) != 0 || hasFlag(1)) vx = (short) -vx;
        }
        if ((moveFlags & 0x02) != 0) vy = defData[base + 2];
        if ((moveFlags & 0x04) != 0) speedY = defData[base + 3];
        if ((moveFlags & 0x08) != 0) gravity = defData[base + 4];
        // The upward negation is applied after vy is loaded and only when that bit was present, so
        // moving up with action 2 flips a positive walking speed.
        if ((moveDir & DIR_UP) != 0 && (moveFlags & 0x02) != 0) vy = (short) -vy;
        this.accelX = 0;
    }

    /**
     * Returns a new four-byte array of the action's vx, vy, speedY and gravity bytes, ignoring the
     * flag byte; callers read [0] as walking speed, [1] as vertical step and [2] as jump speed.
     */
    private byte[] actionMotion(int action) {
        byte[] defData = spriteDef.actionData;
        int base = action * 5;
        return new byte[] { defData[base + 1], defData[base + 2], defData[base + 3], defData[base + 4] };
    }

    // 检查本帧是否被敌对方的攻击框命中
    private void findAttacker() {
        // Scans active actors for one whose attack box overlaps this actor's body box. Both must
        // be on opposite sides (sprite flag 4), this sprite must accept hits (flag 8), cooldown
        // must be spent, and the attacker must be within 240 by 320 px of ground position.
        for (int i = 0; i < world.activeCount; i++) {
            Actor other = world.activeActors[i];
            int selfSide = (spriteDef.flags & 4) != 0 ? 1 : 0;
            int otherSide = (other.spriteDef.flags & 4) != 0 ? 1 : 0;
            // The cheap distance test comes before the box test, which makes each actor compute
            // its attack and body boxes.
            if (other != this && cooldown <= 0 && (spriteDef.flags & 8) != 0 && (selfSide ^ otherSide) != 0
                    && boxOverlap(other.posX, other.groundY, posX, groundY, 240, 320)
                    && overlaps(other.getAttackBounds(other.hasFlag(1)), getBodyBounds(hasFlag(1)))) {
                // Meeting an attacker that already hit this actor ends the scan for this tick, so
                // no later actor in the list is checked.
                if (other.victims.indexOf(this) != -1) {
                    return;
                }
                // A hit counts when the attacker's state row has column 2 equal to 1, when both
                // stand within 12 px of the same ground line, or when the attacker has hitsAnyRow. At
                // most one hit is taken per tick.
                if ((other.actionTable != null && other.tableValue(other.actionState, 2) == 1 || isSameRow(other) || other.hitsAnyRow) && !hasAttacker) {
                    hasAttacker = true;
                    attacker = other;
                    // Summoned attackers never record victims, so the same target can be hit by
                    // them again on later ticks.
                    if (!other.summoned) {
                        other.victims.add(this);
                    }
                    // Hitting a boss marks it as the only pushed boss.
                    if (world.bossList.indexOf(this) != -1) {
                        for (int t = 0; t < world.bossList.size; t++) {
                            ((Actor) world.bossList.get(t)).pushed = false;
                        }
                        pushed = true;
                    }
                    // Hits by the player or by anything the player owns add to the combo count and
                    // restart its timer, and the best combo is updated.
                    if (other == player || other.owner == player) {
                        world.comboTimer = 0;
                        world.comboCount++;
                        world.hud.flash(2, true);
                        if (world.comboCount > world.maxCombo) {
                            world.maxCombo = world.comboCount;
                        }
                    }
                    // Marks the attacker as having connected; thrown objects and enemies read
                    // this.
                    other.engaged = true;
                    return;
                }
            }
        }
    }

    // AI 动作
    private void idle() {
        phase = 0;
        aiMode = 0;
    }

    /**
     * Right after getting up (state 6), the enemy picks an attack at once instead of waiting in
     * chase mode.
     */
    private void chase() {
        if (prevState == 6) {
            phase = 8;
            pickAttack();
            return;
        }
        phase = 0;
        aiMode = 1;
    }

    /**
     * Does nothing until the enemy has picked an attack at least once, because attackChoice starts
     * at -1.
     */
    private void returnHome() {
        if (attackChoice != -1) {
            phase = 0;
            aiMode = 5;
        }
    }

    /**
     * Rolls an attack state among 11 to 14, adding 20 for tables with more than 20 rows, and keeps
     * the first roll whose row has an action. Example: ACTIONS_B has 20 rows, so only 11 to 14 are
     * offered, while ACTIONS_A has 23 and can roll 20.
     */
    private void pickAttack() {
        aiMode = 2;
        phase = 0;
        attackChoice = 11;
        byte[] choices = {11, 12, 13, 14};
        // A table longer than 20 rows is taken to have state 20, and a roll of 20 is replaced by
        // one of 11 to 14 about 30 percent of the time.
        if (actionTable.length / 5 > 20) choices = new byte[] {11, 12, 13, 14, 20};
        int tries = 0;
        // At most 42 rolls are made; if none has an action, attackChoice keeps the last roll.
        do {
            attackChoice = choices[world.random(0, choices.length - 1)];
            if (attackChoice == 20 && world.random(0, 99) < 30) {
                attackChoice = choices[world.random(0, 3)];
            }
            if (tableValue(attackChoice, 0) != -1) {
                return;
            }
        } while (tries++ <= 40);
    }

    /**
     * The attack is applied at once; mode 3 then waits for the attack logic to return the enemy to
     * state 0.
     */
    private void castAttack() {
        queueState(attackChoice, true);
        aiMode = 3;
        applyNextState();
    }

    /**
     * Mode 6 counts timer down, and ai() returns to idle when it runs out.
     */
    private void retreat() {
        phase = 0;
        aiMode = 6;
    }

    /**
     * Within 15 px on both axes; 16 px or more on either axis counts as away.
     */
    private boolean isNearHome() {
        int dx = posX - homeX;
        int dy = groundY - homeY;
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        return dy < 16 && dx < 16;
    }

    /**
     * Enemy AI, deciding only in states 0, 1 and 2. Modes: 0 idle, 1 waiting to attack, 2
     * approaching or attacking, 3 and 4 attacking, 5 returning home, 6 moving for timer ticks.
     * Idle enemies chase a player within 220 by 320 px of home and otherwise walk home.
     */
    private void ai() {
        if (actionState == 0 || actionState == 1 || actionState == 2) {
            if (aiMode == 0) {
                if (boxOverlap(homeX, homeY, player.posX, player.groundY, 220, 320)) {
                    chase();
                } else if (!isNearHome()) {
                    returnHome();
                }
            } else if (aiMode == 1) {
                // Chase mode waits 10 ticks in the current state before picking an attack.
                if (phase >= 10) pickAttack();
            } else if (aiMode == 2) {
                int dx = player.posX - posX;
                if (dx < 0) dx = -dx;
                // Horizontal reach is column 3 times 10, and vertical reach is the same when
                // column 2 is 1 and 12 px otherwise. Example: ACTIONS_A row 11 gives 100 by 12;
                // ACTIONS_E row 13, {5, 0, 1, 25, -1}, gives 250 by 250.
                int range = tableValue(attackChoice, 3) * 10;
                int rangeY = tableValue(attackChoice, 2) == 1 ? range : 12;
                int chance = world.random(0, 99);
                // inRange measures from this actor's drawn y to the player's ground y.
                if (inRange(player, range, rangeY)) {
                    if (chance < 80) {
                        int dodge = world.random(0, 99);
                        // A player within 30 px has a 20 percent chance to make the enemy dash
                        // away for 8 ticks; otherwise it attacks, so about 80 percent of in-range
                        // rolls end in an attack or dodge.
                        if (inRange(player, 30, 12) && dodge < 20) {
                            moveDir = directionTo(player);
                            moveDir ^= 0xf;
                            dash(8);
                            phase = 0;
                        } else {
                            castAttack();
                        }
                    } else {
                        // In the remaining 20 percent the enemy repositions, usually toward the
                        // player and reversed on both axes 30 percent of the time.
                        moveDir = directionTo(player);
                        // A walking speed of 0 becomes 4 so the division below cannot fail.
                        // Example: dx 60 at speed 4 gives a 15-tick dash.
                        byte[] moveFrame = actionMotion(tableValue(1, 0));
                        moveFrame[0] = moveFrame[0] == 0 ? (byte) 4 : moveFrame[0];
                        if (world.random(0, 99) < 30) moveDir ^= 0xf;
                        dash(dx / moveFrame[0]);
                        retreat();
                    }
                } else {
                    // Out of range: a close player draws a 4-tick sidestep (reversed 20 percent of
                    // the time), dodge rolls under 90 approach, and the rest return to idle.
                    int dodge = world.random(0, 99);
                    if (inRange(player, 30, 12) && dodge < 20) {
                        if (world.random(0, 99) < 20) { moveDir ^= 0xf; dash(4); } else { dash(4); }
                    } else if (dodge < 90) {
                        // The approach lasts the distance divided by walking speed, and 30 percent
                        // of the time only the vertical direction is flipped.
                        moveDir = directionTo(player);
                        byte spd = actionMotion(tableValue(1, 0))[0];
                        if (spd == 0) spd = 4;
                        int steps = world.distance(player.posX, player.groundY, posX, groundY) / spd;
                        if (world.random(0, 99) < 30) moveDir ^= DIR_UP | DIR_DOWN;
                        // Far from the player the dash is cut short. Example: 30 computed steps
                        // with dx of 40 or more and a divisor roll of 3 gives 10 ticks.
                        if (dx < 40) dash(steps); else dash(steps / world.random(2, 6));
                        retreat();
                    } else {
                        idle();
                    }
                }
            } else if (aiMode == 3) {
                if (actionState == 0) idle();
            } else if (aiMode == 4) {
                if (actionState == 0) idle();
            } else if (aiMode == 5) {
                // 返回出生点
                if (boxOverlap(homeX, homeY, player.posX, player.groundY, 220, 320)) {
                    idle();
                } else if (!isNearHome()) {
                    // Walks toward home with the current action's horizontal speed and state 2's
                    // vertical step, stopping an axis once within one step. Example: speed 4, posX
                    // 110, homeX 100: 110 is above 104, so vx becomes -4.
                    if (actionState != 1) setState((byte) 1);
                    byte[] moveFrame = actionMotion(getFrame());
                    byte stepY = actionMotion(tableValue(2, 0))[1];
                    if (posX > homeX + moveFrame[0]) vx = (short) (-moveFrame[0]);
                    else if (posX < homeX - moveFrame[0]) vx = (short) moveFrame[0];
                    else vx = 0;
                    if (groundY - stepY > homeY) vy = (short) (-stepY);
                    else if (groundY + stepY < homeY) vy = (short) stepY;
                    else vy = 0;
                } else {
                    setState((byte) 0);
                    timer = 0;
                    idle();
                }
            } else if (aiMode == 6) {
                // While the player stays within 10 by 10 px, the timer is held at its current
                // value and the enemy keeps moving.
                timer--;
                if (timer <= 0) {
                    if (inRange(player, 10, 10)) {
                        timer++;
                    } else {
                        setState((byte) 0);
                        timer = 0;
                        idle();
                    }
                }
            }
        }
        // Types whose state 1 action has no walking speed are held in place whatever the AI chose.
        if (actionMotion(tableValue(1, 0))[0] == 0) {
            vy = 0;
            vx = 0;
        }
    }

    /**
     * Starts a walk of duration ticks in state 1 at 6 px per tick horizontally and 1 px
     * vertically, down when DOWN is set and up otherwise. An axis whose next position has tile -1
     * or lies near the play-area edge is reversed before moving.
     */
    private void dash(int duration) {
        timer = (short) duration;
        setState((byte) 1);
        if ((moveDir & DIR_LEFT) != 0) {
            vx = -6;
            if ((moveDir & DIR_DOWN) != 0) vy = 1;
            else vy = -1;
        } else {
            vx = 6;
            if ((moveDir & DIR_DOWN) != 0) vy = 1;
            else vy = -1;
        }
        // Reversing also flips moveDir so later decisions agree with the new velocity.
        if (getTile(posX + vx, groundY) == -1 || nearLeftEdge(posX + vx) || nearRightEdge(posX + vx)) {
            moveDir ^= DIR_LEFT | DIR_RIGHT;
            vx = (short) (-vx);
        }
        if (getTile(posX, groundY + vy) == -1 || nearTopEdge(groundY + vy) || nearBottomEdge(groundY + vy)) {
            moveDir ^= DIR_UP | DIR_DOWN;
            vy = (short) (-vy);
        }
    }

    private void updateEnemyState() {
        // Frozen enemies skip decisions but still run their state logic and movement.
        if (!frozen) ai();

        switch (actionState) {
            case 0:
                if (posX >= player.posX) setFlag(1, true);
                else if (posX < player.posX) setFlag(1, false);
                break;
            case 1:
            case 2:
                if (posX >= player.posX) setFlag(1, true);
                else if (posX < player.posX) setFlag(1, false);
                break;
            case 3:
                // Knockdown states also land at once when their action has no jump speed, so a
                // flat knockdown does not wait for a fall that never comes.
                if ((posY >= groundY && speedY > 0) || actionMotion(tableValue(actionState, 0))[2] == 0) {
                    posY = groundY;
                    setState((byte) 4);
                }
                break;
            case 4:
                if ((posY >= groundY && speedY > 0) || actionMotion(tableValue(actionState, 0))[2] == 0) {
                    posY = groundY;
                    timer = 0;
                    phase = 0;
                    // Landing from states 4 and 5 resets the counters and plays sound 2 before
                    // getting up in state 7.
                    world.playSound(2, world.sfxChannel);
                    setState((byte) 7);
                }
                break;
            case 5:
                if ((posY >= groundY && speedY > 0) || actionMotion(tableValue(actionState, 0))[2] == 0) {
                    posY = groundY;
                    timer = 0;
                    phase = 0;
                    world.playSound(2, world.sfxChannel);
                    setState((byte) 7);
                }
                break;
            case 6:
                if (animDone) {
                    setState((byte) 0);
                    // Bosses (flag 0x100) pick an attack straight after recovering.
                    if (hasFlag(256)) pickAttack();
                }
                break;
            case 7:
                if (combo >= 8) combo = 0;
                if (animDone) {
                    if (hasFlag(4)) {
                        setState((byte) 8);
                        // Drops, experience and kill counts are only awarded for enemies that were
                        // not frozen when defeated.
                        if (!frozen) {
                            spawnDrop(this);
                            player.gainExp(rollExp());
                            world.killCounts[typeId]++;
                        }
                        break;
                    }
                    if (posX >= player.posX) setFlag(1, true);
                    else if (posX < player.posX) setFlag(1, false);
                    setState((byte) 6);
                }
                break;
            case 8:
                // Flag 0x40 stops all further ticks once the defeat animation has played.
                if (animDone) setFlag(64, true);
                break;
            case 9:
            case 10:
                if (animDone) setState((byte) 0);
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                {
                    // 第4列高4位为播放音效的阶段，低4位为音效编号
                    byte sound;
                    // A column 4 value above 15 packs the phase in its high nibble and the sound
                    // in its low nibble. Example: 0x23 plays sound 3 on the third tick of the
                    // attack.
                    if ((sound = actionTable[actionState * 5 + 4]) > 15 && phase == (sound >> 4 & 0xF)) {
                        world.playSound(sound & 0xF, world.sfxChannel);
                    }
                    // Type 36 clears victims every tick in state 11, so that attack can hit on
                    // every tick; in states 12 to 14 it spawns an effect of kind 0, 1 or 2 at the
                    // end of the animation.
                    if (typeId == 36) {
                        if (actionState == 11) victims.clear();
                        else if (actionState == 12) { if (animDone) spawnFx(this, 0); }
                        else if (actionState == 13) { if (animDone) spawnFx(this, 1); }
                        else if (actionState == 14 && animDone) spawnFx(this, 2);
                    }
                    // On the second tick of an attack, some types spawn something: type 9 a shadow
                    // in 14, type 6 an object thrown at the player in 12, and types 7 and 35 an
                    // effect in 13.
                    if (phase == 1) {
                        if (typeId == 9) { if (actionState == 14) spawnShadow(this); }
                        else if (typeId == 6) { if (actionState == 12) spawnThrown(this, 22, 0, player.posX); }
                        else if (typeId == 7) { if (actionState == 13) spawnFx(this, 0); }
                        else if (typeId == 35 && actionState == 13) spawnFx(this, 0);
                    }
                    // An attack ends either on landing from a jump or when its animation finishes
                    // on the ground.
                    if (posY >= groundY && speedY > 0) {
                        posY = groundY;
                        setState((byte) 0);
                        timer = 0;
                        break;
                    }
                    // Requires exact ground contact, which the landing clamp in moveAndCollide
                    // guarantees once the actor is down.
                    if (animDone && posY == groundY) {
                        setState((byte) 0);
                        timer = 0;
                    }
                    break;
                }
            case 15:
            case 16:
                timer = 0;
                phase = 0;
                if (combo >= 8) combo = 0;
                if (animDone) setState((byte) 0);
                break;
            case 17:
                // State 17 slides while the actor stays more than 20 px inside a 240 px wide view
                // from world.cameraX(). Reaching an edge bounces it into state 18 with a hop of
                // -10, reversed vx and accelX of 2 toward the new direction.
                if (posX - 20 > world.cameraX() && posX + 20 < world.cameraX() + 240) {
                    if (posY >= groundY && speedY > 0) {
                        posY = groundY;
                        world.playSound(2, world.sfxChannel);
                        setState((byte) 19);
                    }
                    break;
                }
                world.playSound(1, world.sfxChannelAlt);
                setState((byte) 18);
                speedY = -10;
                vx = (short) (-vx);
                if (vx < 0) {
                    accelX = -2;
                    break;
                }
                accelX = 2;
                break;
            case 18:
                if (posY >= groundY && speedY > 0) {
                    posY = groundY;
                    accelX = 0;
                    setState((byte) 19);
                }
                break;
            case 19:
                if (posY >= groundY && speedY > 0) {
                    posY = groundY;
                    accelX = 0;
                    setState((byte) 7);
                }
                break;
            // When the wind-up ends, the jump target is locked to where the player stands at that
            // moment.
            case 20:
                if (animDone) {
                    setState((byte) 21);
                    setFlag(1, player.posX < posX);
                    targetX = (short) player.posX;
                    targetY = (short) player.groundY;
                }
                break;
            case 21:
                {
                    // 跳向记录的玩家位置
                    int dx = Math.abs(targetX - posX + vx);
                    int dy = Math.abs(targetY - groundY + vy);
                    int speed = 8;
                    if (hasFlag(256)) speed = 14;
                    // The remaining distance is divided into steps at 8 px (14 for bosses); vx and
                    // vy are the remaining offset divided by steps, so the actor arrives after
                    // about that many ticks. Example: a hypot value of 160 at speed 8 gives 20
                    // steps.
                    int steps = MathUtil.hypot(dx, dy) / speed;
                    // Gravity grows by 1 per tick while falling, so the descent speeds up.
                    if (speedY > 0) gravity++;
                    if (posY >= groundY && speedY > 0) {
                        posY = groundY;
                        world.playSound(1, world.sfxChannel);
                        setState((byte) 22);
                        break;
                    }
                    // Zero steps leaves the last velocity, and a -1 tile in the next position
                    // stops that axis.
                    if (steps > 0) {
                        vx = (short) ((targetX - posX) / steps);
                        vy = (short) ((targetY - groundY) / steps);
                        int tileY = getTile(posX, groundY + vy);
                        int tileX = getTile(posX + vx, groundY);
                        if (tileY == -1) vy = 0;
                        if (tileX == -1) vx = 0;
                    }
                    break;
                }
            case 22:
                if (animDone) {
                    posY = groundY;
                    setState((byte) 0);
                    world.playSound(1, world.sfxChannel);
                }
                break;
            default:
                if (animDone) setState((byte) 0);
                break;
        }

        moveAndCollide();
    }

    /**
     * Sets the defeated flag at 0 hp or below; hp is not clamped here.
     */
    private void checkDefeated() {
        if (hp <= 0) {
            setFlag(4, true);
        }
    }

    private void refillHp() {
        hp = maxHp;
    }

    private void refillMp() {
        mp = maxMp;
    }

    public final void heal(int amount) {
        hp += amount;
        if (hp >= maxHp) {
            hp = maxHp;
        }
    }

    /**
     * Hp never goes below 0, so checkDefeated sees exactly 0 after a fatal hit.
     */
    private void takeDamage(int amount) {
        hp -= amount;
        if (hp < 0) {
            hp = 0;
        }
    }

    public final void restoreMp(int amount) {
        mp += amount;
        if (mp >= maxMp) {
            mp = maxMp;
        }
    }

    private int rollExp() {
        // An enemy more than five levels below the player gives 1 experience.
        if (player.level > this.level + 5) {
            return 1;
        }
        // Example: expToNext 100 and an enemy of level 4 give 25 plus a roll from -3 to 3.
        return world.expToNext / this.level + world.random(-3, 3);
    }

    private void gainExp(int amount) {
        world.exp += amount;
        boolean leveled = world.exp >= world.expToNext;
        // Old maxima are kept before levelling so hp and mp can be rescaled by percentage.
        int oldMaxHp = player.maxHp;
        int oldMaxMp = player.maxMp;
        // Several levels can be gained from one award, one levelUpIfNeeded call at a time.
        while (world.exp >= world.expToNext) {
            levelUpIfNeeded();
        }
        if (leveled) {
            Actor effect = world.spawnActor(21, 0, false, player);
            effect.initBehavior();
            effect.onSpawn();
            // Hp keeps its old percentage of the new maximum plus 20 percent, capped at the
            // maximum. Example: 50 of 200 is 25 percent; with a new maximum of 220 that gives 55 +
            // 44 = 99.
            int hpPercent = player.hp * 100 / oldMaxHp;
            player.hp = player.maxHp * hpPercent / 100 + player.maxHp * 20 / 100;
            if (player.hp > player.maxHp) {
                player.hp = player.maxHp;
            }
            int mpPercent = player.mp * 100 / oldMaxMp;
            player.mp = player.maxMp * mpPercent / 100 + player.maxMp * 20 / 100;
            if (player.mp > player.maxMp) {
                player.mp = player.maxMp;
            }
        }
    }

    /**
     * Spends one level's worth of experience: raises the level and the world's base stats, gives a
     * skill point below the cap of six per skill, recomputes the player's stats, and keeps the
     * excess. Example: exp 130 against 100 leaves 30.
     */
    private boolean levelUpIfNeeded() {
        if (world.exp >= world.expToNext) {
            this.level++;
            // The excess is taken before updatePlayerStats runs, against the threshold of the
            // level just finished.
            int rest = world.exp - world.expToNext;
            world.statStrength += 2;
            world.statDefense++;
            world.statMaxHp += 10;
            world.statMaxMp += 5;
            world.critRate++;
            world.dodgeRate++;
            world.statAgility += 2;
            if (world.skillPoints < world.skills.length * 6) {
                world.skillPoints++;
            }
            world.updatePlayerStats();
            world.exp = rest > 0 ? rest : 0;
            return true;
        }
        return false;
    }

    /**
     * Sets level and hp maximum, then refills hp. The player takes its stats from the world. Other
     * actors get hp of (2 × level + 1) times 200 when their owner is a boss, times 180 for bosses,
     * and times 130 otherwise; damageBase is 5, 3 or 13 per level. Example: a level 3 ordinary
     * enemy has 910 hp and 39 damage.
     */
    private void setLevel(int level) {
        this.level = level;
        if (this == player) {
            world.updatePlayerStats();
        } else if (this.owner != null && (this.owner.flags & 0x100) != 0) {
            this.maxHp = 200 * (level * 2 + 1);
            this.maxMp = 1000;
            this.damageBase = level * 5;
        } else if ((this.flags & 0x100) != 0) {
            this.maxHp = 180 * (level * 2 + 1);
            this.maxMp = 1000;
            this.damageBase = level * 3;
        } else {
            this.maxHp = 130 * (level * 2 + 1);
            this.maxMp = 1000;
            this.damageBase = level * 13;
        }
        this.refillHp();
    }

    // 计算并结算伤害：玩家攻击敌人或敌人攻击玩家
    private static void dealDamage(Actor attacker, Actor victim) {
        // Player attacks: world.attackPower plus or minus 10 percent, a 1 percent miss that shows
        // 0, and a critical chance per thousand from critRate, critBonus and equipment slot 4 that
        // adds a third. Example: attackPower 90 rolls 81 to 99, and a critical 90 becomes 120.
        if (victim != player) {
            int damage = world.attackPower + world.random(-world.attackPower / 10, world.attackPower / 10);
            int miss = world.random(0, 99) < 1 ? 1 : 0;
            int critChance = world.critRate + world.critBonus + world.equipmentStats()[4];
            boolean critical = false;
            if (miss != 0) {
                damage = 0;
                critical = false;
            } else if (world.random(0, 999) < critChance) {
                critical = true;
                damage += damage / 3;
            }
            Bonus bonus;
            // An active bonus adds its extra damage only to hits that did not miss, after the
            // critical increase.
            if (miss == 0 && (bonus = world.activeBonus()) != null) {
                damage += bonus.extraDamage();
            }
            // Frozen victims still show a number but lose no hp.
            if (!victim.frozen) {
                victim.takeDamage(damage);
            }
            spawnDamage(victim, damage, critical);
            return;
        }
        // For hits on the player, damage is the attacker's damageBase ± 10%. Dodge chance is per
        // mille, crits occur at 1%, and in sceneMode 3 no hp is lost.
        int damage = attacker.damageBase + world.random(-attacker.damageBase / 10, attacker.damageBase / 10);
        // Dodge chance is per thousand from dodgeRate, dodgeBonus and equipment slot 5, and a
        // dodged hit is never critical.
        int dodgeChance = world.dodgeRate + world.dodgeBonus + world.equipmentStats()[5];
        boolean critical = world.random(0, 99) < 1;
        if (world.random(0, 999) < dodgeChance) {
            damage = 0;
            critical = false;
        } else if (critical) {
            damage += damage / 3;
        }
        // Hp also stays untouched in sceneMode 3.
        if (!victim.frozen && world.sceneMode != 3) {
            victim.takeDamage(damage);
        }
        spawnDamage(victim, damage, critical);
    }

    /**
     * The left and right bounds keep a 10 px margin, while top and bottom use the bounds as given.
     */
    private static boolean nearLeftEdge(int x) {
        return x < world.boundLeft + 10;
    }

    private static boolean nearRightEdge(int x) {
        return x > world.boundRight - 10;
    }

    private static boolean nearTopEdge(int y) {
        return y < world.boundTop;
    }

    private static boolean nearBottomEdge(int y) {
        return y > world.boundBottom;
    }

    /**
     * The steps must stay in this order: map clamp, player area clamp, vertical bounds, actor
     * blocking, tile blocking, then the move. accelX counts toward the next x.
     */
    private void moveAndCollide() {
        // Next positions are computed once from the old position and used by all checks below,
        // even after a clamp moves posX or groundY.
        int oldX = this.posX;
        int oldGround = this.groundY;
        int nextX = this.posX + this.vx + this.accelX;
        int nextGround = this.groundY + this.vy + this.slideY;
        int canMoveX = 1;
        int canMoveY = 1;
        // Keeps the current x 10 px inside the map and stops horizontal motion there.
        if (this.posX < 10) {
            this.posX = 10;
            this.accelX = 0;
            this.vx = 0;
        } else if (this.posX > world.mapWidth - 10) {
            this.posX = world.mapWidth - 10;
            this.accelX = 0;
            this.vx = 0;
        }
        // Only the player is held inside the play area's side bounds; other actors can leave them.
        if (nearLeftEdge(nextX) && this == player) {
            this.posX = world.boundLeft + 10;
            canMoveX = 0;
        } else if (nearRightEdge(nextX) && this == player) {
            this.posX = world.boundRight - 10;
            canMoveX = 0;
        }
        // Vertical bounds apply to every actor and put it one pixel inside the limit.
        if (nearTopEdge(nextGround)) {
            this.groundY = world.boundTop + 1;
            canMoveY = 0;
        } else if (nearBottomEdge(nextGround)) {
            this.groundY = world.boundBottom - 1;
            canMoveY = 0;
        }
        // Blocking sprites (flag 2) are moved to the next position to test against other actors'
        // boxes, then restored. Actors marked 8, 16 or 4, the owner and actors with negative ids
        // never block.
        if ((this.spriteDef.flags & 2) != 0) {
            // 先移到目标位置检测与其他角色的碰撞
            this.posX = nextX;
            this.groundY = nextGround;
            for (int i = 0; i < world.activeCount; i++) {
                Actor actor;
                if ((actor = world.activeActors[i]) != this && actor.id > -1 && this.owner != actor && !this.hasFlag(8)
                        && overlaps(getWorldBox(), actor.getWorldBox()) && !this.hasFlag(16) && !this.hasFlag(4)) {
                    // Movement with a vertical bit loses only its vertical step, while purely
                    // horizontal movement loses its horizontal step.
                    if ((this.moveDir & DIR_UP) == 0 && (this.moveDir & DIR_DOWN) == 0) {
                        if ((this.moveDir & DIR_LEFT) != 0 || (this.moveDir & DIR_RIGHT) != 0) {
                            canMoveX = 0;
                        }
                    } else {
                        canMoveY = 0;
                    }
                }
            }
            this.posX = oldX;
            this.groundY = oldGround;
        }
        // A -1 tile at the next position blocks that axis; a vertical block also clears vy and
        // slideY.
        int tileY = getTile(this.posX, nextGround);
        int tileX = getTile(nextX, this.groundY);
        if (tileY == -1 && (this.vy != 0 || this.slideY != 0)) {
            this.slideY = 0;
            this.vy = 0;
            canMoveY = 0;
        }
        if (tileX == -1 && (this.vx != 0 || this.accelX != 0)) {
            canMoveX = 0;
        }
        // accelX is folded into vx only when the move is allowed, so a blocked actor does not
        // build up speed.
        if (canMoveX != 0) {
            this.vx += this.accelX;
            this.posX += this.vx;
        }
        // Jumps and falls ignore blocking; only the ground-line step depends on canMoveY.
        this.speedY += this.gravity;
        this.posY += this.speedY;
        if (canMoveY != 0) {
            this.posY += this.vy;
            this.groundY += this.vy;
        }
        // Landing snaps the drawn y onto the ground line, which the landing checks of the state
        // logic rely on.
        if (this.posY >= this.groundY && this.speedY > 0) {
            this.posY = this.groundY;
        }
    }

    /**
     * Prepares an actor for play: clears script state, attaches the first script page whose id
     * matches this actor, and installs per-type data. The enemy types get an action table, a drop
     * table and their level from pageTable[0], and player types run enterStage.
     */
    public final void initBehavior() {
        this.wasNear = false;
        this.frozen = false;
        this.scriptPos = 0;
        // When no page matches, pageIndex keeps its previous value, initially -1, and startScript
        // then ignores it.
        for (int i = 0; i < world.scriptIds.length; i++) {
            if (world.scriptIds[i] == this.id) {
                this.pageIndex = i;
                break;
            }
        }

        // Types 8 and 35 share ACTIONS_D and DROPS_D; the other enemy types each have their own
        // pair.
        switch (this.typeId) {
            case 2:
                return;
            case 3:
                return;
            case 6:
                this.actionTable = ACTIONS_B;
                this.dropTable = DROPS_B;
                this.setLevel(this.pageTable[0]);
                return;
            case 7:
                this.actionTable = ACTIONS_C;
                this.dropTable = DROPS_C;
                this.setLevel(this.pageTable[0]);
                return;
            case 8:
                this.actionTable = ACTIONS_D;
                this.dropTable = DROPS_D;
                this.setLevel(this.pageTable[0]);
                return;
            case 9:
                this.actionTable = ACTIONS_F;
                this.dropTable = DROPS_F;
                this.setLevel(this.pageTable[0]);
                return;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                this.enterStage();
                return;
            case 26:
                return;
            case 33:
                this.actionTable = ACTIONS_A;
                this.dropTable = DROPS_A;
                this.setLevel(this.pageTable[0]);
                return;
            case 35:
                this.actionTable = ACTIONS_D;
                this.dropTable = DROPS_D;
                this.setLevel(this.pageTable[0]);
                return;
            case 36:
                this.actionTable = ACTIONS_E;
                this.dropTable = DROPS_E;
                this.setLevel(this.pageTable[0]);
                break;
            default:
                break;
        }
    }

    public final void onSpawn() {
        // Clears flags 92 (0x40, 0x10, 0x08 and 0x04) so the new actor ticks, draws, runs its
        // logic and is not defeated.
        this.setFlag(92, false);
        switch (this.typeId) {
            case 2:
                this.onTargetHit();
                return;
            case 3:
                return;
            // The type 21 effect appears on the player's drawn position, with its ground line at
            // that height.
            case 21:
                this.posX = player.posX;
                this.posY = player.posY;
                this.groundY = this.posY;
                break;
            case 26:
                return;
            default:
                break;
        }
    }

    public final void tick() {
        // Defeated actors that also carry 0x40 and every actor after game over stop here.
        if (!world.gameOver && !hasFlag(64)) {
            // During a battle scene only type 1 keeps its full update; everything else just
            // animates.
            if (world.inBattleScene && typeId != 1) {
                updateFrame();
                return;
            }
            // A scripted move walks toward the target by a share of the remaining offset each tick
            // and ends only when both offsets are exactly 0. It then goes idle and wakes the
            // script that waits on it.
            if (moving) {
                // Example: 30 px left with steps 3 moves 10 px; once steps is 1 the whole
                // remainder is covered.
                int dx = Math.abs(targetX - posX);
                int dy = Math.abs(targetY - groundY);
                if (dx <= 0 && dy <= 0) {
                    moving = false;
                    setState((byte) 0);
                    if (waiterId != -1) {
                        world.actors[waiterId].resumeScript();
                        waiterId = -1;
                    }
                } else {
                    // timer 0 marks the first moving tick, when the walking action starts and the
                    // actor turns toward the target.
                    if (timer == 0) {
                        setAction(moveAction, true);
                        moveDir = targetX - posX < 0 ? DIR_LEFT : DIR_RIGHT;
                        setFlag(1, moveDir == DIR_LEFT);
                        timer = 1;
                    }
                    int steps = 0;
                    try {
                        steps = MathUtil.hypot(dx, dy) / moveSpeed;
                    } catch (Exception e) {}
                    if (steps > 0) {
                        posX += (targetX - posX) / steps;
                        groundY += (targetY - groundY) / steps;
                        posY = groundY;
                    }
                }
                // Velocities are zeroed so physics cannot add to the scripted step.
                vx = 0;
                vy = 0;
                // Movers marked 8 or frozen still run their script and animation but skip the rest
                // of the tick.
                if (hasFlag(8) || frozen) {
                    runScript();
                    phase++;
                    updateFrame();
                    return;
                }
            }
            // Animation advances before logic, so animDone reflects the frame shown this tick.
            updateFrame();
            // Flag 8 disables scripts and per-type logic; only animation continues.
            if (hasFlag(8)) {
                return;
            }
            runScript();
            // Script instructions may queue states, so the queue is applied after the script and
            // before the type logic.
            applyNextState();
            switch (typeId) {
                case 2:
                    updateHitEffect();
                    break;
                case 3:
                    updateNumber();
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 33:
                case 35:
                case 36:
                    updateEnemy();
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    updatePlayer();
                    break;
                case 16:
                    updateOrbit();
                    break;
                case 19:
                    updateFinish();
                    break;
                case 20:
                    // A type 20 actor removes itself at the end of its animation only when it has
                    // no owner.
                    if (owner == null && animDone) {
                        endAction();
                    }
                    break;
                case 21:
                    if (animDone) {
                        setFlag(80, true);
                    }
                    break;
                case 22:
                    moveStep();
                    break;
                case 26:
                    updateItem();
                    break;
                case 30:
                    // A type 30 actor lives until its animation ends or its owner is knocked down
                    // or flinching.
                    if (!animDone && !owner.isBusy()) {
                        break;
                    }
                    endAction();
                    break;
                case 31:
                    // Type 31 moves by vx only; it has no physics or collision.
                    posX += vx;
                    if (animDone) {
                        // Action 0 leads into action 1, which switches to 2 after 10 ticks or once
                        // 10 px off screen; action 2 then ends the actor.
                        if (getFrame() == 0) {
                            setAction(1, true);
                            phase = 0;
                        } else if (getFrame() == 1 && (phase >= 10 || posX < world.cameraX() - 10 || posX > world.cameraX() + world.screenWidth() + 10)) {
                            setAction(2, true);
                        }
                        if (getFrame() == 2 && animDone) {
                            endAction();
                        }
                    }
                    break;
                case 34:
                    updateSpin();
                    break;
                default:
                    break;
            }
            // Counted after all logic, so phase is 0 during a state's first tick.
            phase++;
        }
    }

    /**
     * True in the knockdown and flinch states 3, 5, 15 and 16.
     */
    private boolean isBusy() {
        return this.actionState == 15 ||
                this.actionState == 16 ||
                this.actionState == 3 ||
                this.actionState == 5;
    }

    /**
     * Negative pages are ignored; otherwise scripting starts at entry 0, unblocked.
     */
    private void startScript(int pageIndex) {
        if (pageIndex < 0) {
            return;
        }
        this.scripted = true;
        this.pageIndex = pageIndex;
        this.scriptPos = 0;
        this.scriptBlocked = false;
    }

    /**
     * Continues a blocked script one entry further without executing it; runScript executes it on
     * the next tick.
     */
    public final void resumeScript() {
        this.scriptBlocked = false;
        ++this.scriptPos;
        // The last entry of each page is never executed; reaching it ends the page.
        if (this.scriptPos < world.scripts[this.pageIndex].length - 1) {
            return;
        }
        this.popScript();
    }

    private void popScript() {
        if (!this.callStack.empty()) {
            // Each frame holds a page and the position to continue from, and that entry is
            // executed on the next tick.
            int[] frame = (int[]) this.callStack.pop();
            this.startScript(frame[0]);
            this.scriptPos = frame[1];
            return;
        }
        // With an empty call stack, scripting stops and stays blocked until startScript runs
        // again.
        this.scripted = false;
        this.scriptBlocked = true;
    }

    /**
     * Decides whether this actor's script should start, then executes its current entry unless the
     * screen is locked.
     */
    private void runScript() {
        if (!this.scripted) {
            // Type 0 actors restart their page whenever it finishes, unless flag 8 is set.
            if (this.typeId == 0) {
                if (!this.hasFlag(8) && !this.scripted) {
                    this.startScript(this.pageIndex);
                }
            } else if (this.boxOverlap(player.posX, player.groundY, this.getTriggerBox()) && !this.wasNear) {
                // Other actors start their page once each time the player steps into their trigger
                // box.
                this.wasNear = true;
                this.startScript(this.pageIndex);
            } else if (this.wasNear && !this.boxOverlap(player.posX, player.groundY, this.getTriggerBox())) {
                this.wasNear = false;
            }
        }
        if (!this.scripted) {
            return;
        }
        if (world.screen().locked) {
            return;
        }
        // Entries that do not block call nextScriptStep, so a run of them finishes in this one
        // call.
        this.executeScript(world.scripts[this.pageIndex][this.scriptPos]);
    }

    /**
     * Executes one instruction whose opcode is array[0]. Blocking opcodes set scriptBlocked and
     * return, and the script continues after resumeScript; all others advance with nextScriptStep.
     * Jumps store a target index that nextScriptStep then increments.
     */
    private void executeScript(short[] array) {
        // While blocked, nothing runs; runScript keeps calling here every tick.
        if (this.scriptBlocked) {
            return;
        }
        switch (array[0]) {
            case -1:
                this.nextScriptStep();
                return;
            case 0:
                // Waits array[1] + 1 ticks: with 3, the tests see 0, 1, 2 and 3 and continue on
                // the fourth tick.
                if (this.waitCounter++ >= array[1]) {
                    this.waitCounter = 0;
                    this.nextScriptStep();
                    return;
                }
                break;
            case 1:
                // Mode 1 waits for the key with bit array[1] to be pressed; any other mode presses
                // that key for the player.
                if (array[2] == 1) {
                    if (world.isKeyPressed(1 << array[1])) {
                        this.nextScriptStep();
                        return;
                    }
                    break;
                }
                world.pressKey(1 << array[1]);
                this.nextScriptStep();
                return;
            case 2:
                {
                    short var = array[1];
                    short op = array[2];
                    // array[3] chooses the operand: 0 is the literal in array[4], 1 is the
                    // variable numbered array[5].
                    switch (array[3]) {
                        case 0:
                            world.scriptVars[var] = compute(world.scriptVars[var], op, array[4]);
                            break;
                        case 1:
                            world.scriptVars[var] = compute(world.scriptVars[var], op, world.scriptVars[array[5]]);
                            break;
                        default:
                            break;
                    }
                    this.nextScriptStep();
                    return;
                }
            case 3:
                {
                    boolean result = false;
                    short var = array[1];
                    short op = array[2];
                    switch (array[3]) {
                        case 0:
                            result = compare(world.scriptVars[var], op, array[4]);
                            break;
                        case 1:
                            result = compare(world.scriptVars[var], op, world.scriptVars[array[5]]);
                            break;
                        default:
                            break;
                    }
                    if (result) {
                        this.nextScriptStep();
                        return;
                    }
                    // A false condition jumps: the last element is an entry index, and
                    // nextScriptStep continues at the entry after it. Example: 7 continues at
                    // entry 8.
                    this.scriptPos = array[array.length - 1];
                    this.nextScriptStep();
                    return;
                }
            case 4:
                // Opcodes 4, 7 and 8 jump the same way using array[1].
                this.scriptPos = array[1];
                this.nextScriptStep();
                return;
            case 5:
                this.nextScriptStep();
                return;
            case 6:
                this.nextScriptStep();
                return;
            case 7:
                this.scriptPos = array[1];
                this.nextScriptStep();
                return;
            case 8:
                this.scriptPos = array[1];
                this.nextScriptStep();
                return;
            case 9:
                // Returns from a called page, or ends scripting when no call is pending.
                this.popScript();
                return;
            case 10:
                // Calls the page whose id is array[1], pushing the entry after this one so
                // popScript can come back to it.
                for (int i = 0; i < world.scriptIds.length; ++i) {
                    if (world.scriptIds[i] == array[1]) {
                        this.callStack.push(new int[] { this.pageIndex, this.scriptPos + 1 });
                        this.pageIndex = i;
                        break;
                    }
                }
                if (this.pageIndex >= 0) {
                    this.startScript(this.pageIndex);
                    return;
                }
                break;
            case 11:
                // A title index of -1 shows the dialog without a title; the script waits until it
                // is closed.
                world.showDialog(world.screen(), (array[1] == -1) ? null : world.strings[array[1]], world.strings[array[2]], array[3], array[4] == 1, this, null);
                this.scriptBlocked = true;
                return;
            case 12:
                this.scriptBlocked = true;
                world.openMenu(world.screen(), this, null);
                return;
            case 13:
                this.scriptBlocked = true;
                world.showMessageBox(world.screen(), "提示", "确认吗?", array[1], 0, false, this, null);
                return;
            case 14:
                this.scriptBlocked = true;
                world.screen().menu.open(1, this);
                return;
            case 15:
                {
                    this.scriptBlocked = true;
                    ObjectList list = new ObjectList();
                    // Choice options are taken from array[1] up to the second-to-last element,
                    // skipping -1.
                    for (int j = 1; j < array.length - 1; ++j) {
                        if (array[j] != -1) {
                            list.add(world.strings[array[j]]);
                        }
                    }
                    String[] options = new String[list.size];
                    list.copyInto(options);
                    world.showChoice(world.screen(), options, array[7], this);
                    return;
                }
            case 17:
                {
                    this.scriptBlocked = true;
                    // Ten line slots come from array[4] to array[13]; a -1 leaves its slot null,
                    // so line positions stay fixed.
                    String[] lines = new String[10];
                    int k = 0;
                    int index = 4;
                    while (index <= 13) {
                        if (array[index] != -1) {
                            lines[k] = world.strings[array[index]];
                        }
                        ++index;
                        ++k;
                    }
                    world.openTrade(world.screen(), array[1], this, null, array[2], world.strings[array[3]], lines, array[14] == 1);
                    return;
                }
            case 18:
                {
                    Quest quest = world.quests[array[1]];
                    short nextPage = array[2];
                    // The quest is accepted before its notice is shown, and array[2] is passed
                    // along as the page to continue with.
                    world.acceptQuest(quest);
                    world.showQuest(world.screen(), "接受任务", quest, 2, -1, null, null, nextPage, this, null);
                    this.scriptBlocked = true;
                    return;
                }
            case 19:
                {
                    Quest quest = world.quests[array[1]];
                    quest.reported = true;
                    quest.completed = true;
                    world.completeQuest(quest);
                    world.showQuest(world.screen(), "任务完成", quest, 2, -1, null, null, 0, this, null);
                    this.scriptBlocked = true;
                    return;
                }
            case 20:
                {
                    this.scriptBlocked = true;
                    // A store lists exactly 40 goods from array[3] onward, so the instruction must
                    // carry at least 43 elements.
                    short[] goods = new short[40];
                    for (int l = 0; l < goods.length; ++l) {
                        goods[l] = array[l + 3];
                    }
                    world.openStore(world.screen(), array[1] == 0, array[2], goods, this, null);
                    return;
                }
            case 21:
                world.screen().switchState(GameScreen.RESULTS, 7, null);
                this.nextScriptStep();
                return;
            case 22:
                world.playMusic(array[1]);
                this.nextScriptStep();
                return;
            case 23:
                this.scriptBlocked = true;
                world.openSaveMenu(world.screen(), this, null);
                return;
            case 24:
                {
                    this.scriptBlocked = true;
                    Actor portrait;
                    if (array[1] != -1) {
                        // The portrait is a stand-alone actor built with id -1 from type array[1];
                        // it is not added to the world.
                        portrait = new Actor().init(-1, array[1], 0);
                    } else {
                        portrait = null;
                    }
                    ObjectList list = new ObjectList();
                    // Talk lines are framed by an empty line at each end, and lines with index -1
                    // are left out.
                    list.add("");
                    for (int n = 2; n <= 9; ++n) {
                        if (array[n] != -1) {
                            list.add(world.strings[array[n]]);
                        }
                    }
                    list.add("");
                    String[] lines = new String[list.size];
                    list.copyInto(lines);
                    world.showTalk(world.screen(), lines, portrait, array[14], array[13] == 1, this, null);
                    return;
                }
            case 25:
                this.scriptBlocked = true;
                world.showNotice(world.screen(), world.strings[array[1]], array[2], array[3], this, null);
                return;
            case 26:
                if (world.screen().activeDialog() != null) {
                    world.screen().activeDialog().close();
                }
                this.nextScriptStep();
                return;
            case 27:
                {
                    // Variable array[2] receives the found quest's id or -1; only a found quest
                    // with array[3] equal to 1 blocks on the completion notice.
                    world.scriptVars[array[2]] = -1;
                    Quest quest;
                    if ((quest = world.findQuest(array[1])) != null) {
                        this.scriptBlocked = true;
                        world.scriptVars[array[2]] = (short) quest.id;
                        if (array[3] == 1) {
                            String[] lines = new String[10];
                            int k = 0;
                            int index = 6;
                            while (index <= 15) {
                                if (array[index] != -1) {
                                    lines[k] = world.strings[array[index]];
                                }
                                ++index;
                                ++k;
                            }
                            world.showQuest(world.screen(), "任务完成", quest, 1, array[4], world.strings[array[5]], lines, array[1], this, null);
                            return;
                        }
                        this.nextScriptStep();
                        return;
                    }
                    this.nextScriptStep();
                    return;
                }
            case 28:
                {
                    // Variable array[2] becomes the quest id when that quest is completed and -1
                    // otherwise.
                    world.scriptVars[array[2]] = -1;
                    Quest quest = world.quests[array[1]];
                    if (quest.completed) {
                        world.scriptVars[array[2]] = (short) quest.id;
                    }
                    this.nextScriptStep();
                    return;
                }
            case 29:
                {
                    world.scriptVars[array[1]] = -1;
                    Quest quest;
                    if ((quest = world.currentQuest()) != null) {
                        world.scriptVars[array[1]] = (short) quest.id;
                    }
                    this.nextScriptStep();
                    return;
                }
            case 30:
                {
                    short questIndex;
                    // The quest index is read from variable array[1], and from variable array[2]
                    // when the first holds -1.
                    if ((questIndex = world.scriptVars[array[1]]) == -1) {
                        questIndex = world.scriptVars[array[2]];
                    }
                    world.quests[questIndex].reported = world.scriptVars[array[3]] == 1;
                    this.nextScriptStep();
                    return;
                }
            case 31:
                {
                    short questIndex;
                    if ((questIndex = world.scriptVars[array[1]]) == -1) {
                        questIndex = world.scriptVars[array[2]];
                    }
                    world.quests[questIndex].tracked = world.scriptVars[array[3]] == 1;
                    this.nextScriptStep();
                    return;
                }
            case 32:
                {
                    Actor actor;
                    // Ordinary actors are stopped with flag 8, while the player and enemy sprites
                    // are frozen instead and get flag 8 only when array[2] is 1.
                    if ((actor = world.actors[array[1]]) != player && (actor.spriteDef.flags & 4) == 0) {
                        actor.setFlag(8, true);
                    } else {
                        if (array[2] == 1) {
                            actor.setFlag(8, true);
                        }
                        actor.frozen = true;
                    }
                    // The stopped actor is put back on its ground line and queued into idle.
                    actor.posY = actor.groundY;
                    actor.setState((byte) 0);
                    this.nextScriptStep();
                    return;
                }
            case 33:
                {
                    Actor actor;
                    if ((actor = world.actors[array[1]]) != player && (actor.spriteDef.flags & 4) == 0) {
                        // Flag 8 is cleared directly; bit 8 is neither 0x10 nor 0x40, so the
                        // active list needs no rebuild.
                        actor.flags &= ~8;
                    } else {
                        actor.frozen = false;
                        actor.setFlag(8, false);
                    }
                    this.nextScriptStep();
                    return;
                }
            case 34:
                world.actors[array[1]].setFrame(array[2], true, true);
                this.nextScriptStep();
                return;
            case 35:
                {
                    Actor actor = world.actors[array[1]];
                    actor.posX = array[2];
                    actor.posY = array[3];
                    actor.groundY = actor.posY;
                    this.nextScriptStep();
                    return;
                }
            case 36:
                // Sets or clears flag bit 1 << array[2], so 2 means bit 0x04, the defeated flag.
                world.actors[array[1]].setFlag(1 << array[2], array[3] == 1);
                this.nextScriptStep();
                return;
            case 37:
                {
                    // Spawns a type with an optional owner at the given spot and runs resetState
                    // so it starts visible, ticking and at full hp.
                    Actor spawned = world.spawnActor(array[2], 0, true, null);
                    if (array[1] != -1) {
                        spawned.owner = world.actors[array[1]];
                    }
                    spawned.posX = array[3];
                    spawned.posY = array[4];
                    spawned.groundY = spawned.posY;
                    spawned.resetState();
                    this.nextScriptStep();
                    return;
                }
            case 38:
                // Stores the index of the last actor in variable 1; opcode 68 uses variable 1 to
                // pick one of its own operands as an actor index.
                world.scriptVars[1] = (short) (world.actorCount - 1);
                this.nextScriptStep();
                return;
            case 39:
                world.scriptVars[array[3]] = 0;
                if (world.actors[array[1]].hasFlag(1 << array[2])) {
                    world.scriptVars[array[3]] = 1;
                }
                this.nextScriptStep();
                return;
            case 40:
                {
                    Actor actor = world.actors[array[1]];
                    // The scripted move is handled by tick(); speed is a divisor of the remaining
                    // distance and array[2] names the walking action.
                    actor.targetX = array[4];
                    actor.targetY = array[5];
                    actor.moving = true;
                    actor.moveSpeed = (byte) array[3];
                    actor.moveAction = (byte) array[2];
                    actor.timer = 0;
                    // With array[6] equal to 1 this script blocks until the mover arrives; tick()
                    // then resumes it through waiterId.
                    if (array[6] == 1) {
                        this.scriptBlocked = true;
                        actor.waiterId = this.id;
                        return;
                    }
                    this.nextScriptStep();
                    return;
                }
            case 41:
                {
                    Actor actor = world.actors[array[1]];
                    actor.resetState();
                    actor.setFlag(8, array[2] != 1);
                    this.nextScriptStep();
                    return;
                }
            case 42:
                this.scriptBlocked = true;
                // The battle scene is started on actor array[1] with actor array[2] as camera
                // target, and this script waits.
                world.actors[array[1]].enterBattle(this, world.actors[array[2]]);
                return;
            case 43:
                this.nextScriptStep();
                return;
            case 44:
                this.nextScriptStep();
                return;
            // Opcode 45 neither advances nor blocks, so the script executes this entry again every
            // tick.
            case 45:
                return;
            case 46:
                this.scriptBlocked = true;
                world.openStorage(this);
                return;
            case 47:
                this.scriptBlocked = true;
                world.openUpgrade(this);
                return;
            case 48:
                world.cutsceneMode = true;
                this.nextScriptStep();
                return;
            case 49:
                world.cutsceneMode = false;
                this.nextScriptStep();
                return;
            case 50:
                // The map change happens through a screen switch; the script still advances to its
                // next entry at once.
                changeMap(array[3], array[4], array[5], array[6], array[7] == 1);
                this.nextScriptStep();
                return;
            case 51:
                world.screen().resetView(true, false);
                this.nextScriptStep();
                return;
            case 52:
                // array[2] 0 and any other value pass true and false to the camera scrolls; an
                // empty actor slot points the camera at the player.
                if (array[2] == 0) {
                    world.cameraTarget = world.actors[array[1]];
                    if (world.cameraTarget == null) {
                        world.cameraTarget = player;
                    }
                    world.scrollCameraX(world.cameraTarget.posX, 0, 0, true);
                    world.scrollCameraY(world.cameraTarget.groundY, 0, 0, true);
                    world.updateCamera();
                    this.nextScriptStep();
                    return;
                }
                world.cameraTarget = world.actors[array[1]];
                if (world.cameraTarget == null) {
                    world.cameraTarget = player;
                }
                world.scrollCameraX(world.cameraTarget.posX, 0, 0, false);
                world.scrollCameraY(world.cameraTarget.groundY, 0, 0, false);
                world.updateCamera();
                this.nextScriptStep();
                return;
            case 53:
                {
                    // 指定角色是否全部死亡
                    int dead = 0;
                    int total = 0;
                    // The last element names the result variable. It becomes 1 when every listed,
                    // existing actor carries flag 4; a list with none gives 0 of 0, which also
                    // sets 1.
                    world.scriptVars[array[array.length - 1]] = 0;
                    for (int i = 1; i <= array.length - 2; ++i) {
                        Actor actor;
                        if (array[i] != -1 && (actor = world.actors[array[i]]) != null) {
                            ++total;
                            if (actor.hasFlag(4)) {
                                ++dead;
                            }
                        }
                    }
                    if (total == dead) {
                        world.scriptVars[array[array.length - 1]] = 1;
                    }
                    this.nextScriptStep();
                    return;
                }
            case 54:
                {
                    // 场上敌人是否全部死亡
                    world.scriptVars[array[array.length - 1]] = 0;
                    // The scan stops at the first enemy-side actor still alive, and the result
                    // variable stays 0.
                    int allDead = 1;
                    for (int i = 0; i <= world.actorCount; ++i) {
                        Actor actor;
                        if ((actor = world.actors[i]) != null && actor.spriteDef != null && (actor.spriteDef.flags & 4) != 0 && actor.hp > 0 && !actor.hasFlag(4)) {
                            allDead = 0;
                            break;
                        }
                    }
                    if (allDead != 0) {
                        world.scriptVars[array[array.length - 1]] = 1;
                    }
                    this.nextScriptStep();
                    return;
                }
            case 55:
                world.setNightMode(array[1] == 1);
                this.nextScriptStep();
                return;
            case 56:
                world.enterScene();
                this.nextScriptStep();
                return;
            case 57:
                world.exitScene();
                this.nextScriptStep();
                return;
            case 58:
                world.setControls(array[1] == 1, array[2] == 1);
                this.nextScriptStep();
                return;
            case 60:
                // The result is 1 only when the mark equals the goal on both axes.
                world.scriptVars[array[array.length - 1]] = (short) (world.markY == world.goalY && world.markX == world.goalX ? 1 : 0);
                this.nextScriptStep();
                return;
            case 61:
                world.markX = array[1];
                world.markY = array[2];
                this.nextScriptStep();
                return;
            case 62:
                {
                    short itemId = array[1];
                    // array[3] equal to 1 shows a message with the item name and amount and waits
                    // for it.
                    world.addItem(itemId, array[2], false);
                    if (array[3] == 1) {
                        this.scriptBlocked = true;
                        world.showMessageBox(world.screen(), "得到", world.items[itemId].name + " " + array[2], -1, 1, false, this, null);
                        return;
                    }
                    this.nextScriptStep();
                    return;
                }
            case 63:
                {
                    short itemId = array[1];
                    world.removeItem(itemId, array[2]);
                    if (array[3] == 1) {
                        this.scriptBlocked = true;
                        world.showMessageBox(world.screen(), "失去", world.items[itemId].name, -1, 1, false, this, null);
                        return;
                    }
                    this.nextScriptStep();
                    return;
                }
            case 64:
                world.setSwitch(array[2], array[3], array[1] == 1);
                this.nextScriptStep();
                return;
            case 65:
                world.setCounter(array[1], array[2]);
                this.nextScriptStep();
                return;
            case 66:
                // Opcodes 66 to 68 only queue a state; it takes effect at that actor's next
                // applyNextState, and array[2] or array[3] decides whether the action is forced.
                player.queueState((byte) array[1], array[2] == 1);
                this.nextScriptStep();
                return;
            case 67:
                world.actors[array[1]].queueState((byte) array[2], array[3] == 1);
                this.nextScriptStep();
                return;
            case 68:
                world.actors[array[world.scriptVars[1]]].queueState((byte) array[2], array[3] == 1);
                this.nextScriptStep();
                return;
            case 69:
                // Equips skill array[1] on key slot 2048, the same slot spawnSpark reads its level
                // from.
                world.equipSkill(2048, world.skills[array[1]]);
                this.nextScriptStep();
                break;
            default:
                break;
        }
    }

    /**
     * Advances one entry and executes it at once, so consecutive non-blocking entries chain within
     * one tick. Reaching the page's last entry pops back to a caller or ends scripting.
     */
    public final void nextScriptStep() {
        this.scriptBlocked = false;
        ++this.scriptPos;
        if (this.scriptPos < world.scripts[this.pageIndex].length - 1) {
            this.executeScript(world.scripts[this.pageIndex][this.scriptPos]);
            return;
        }
        this.popScript();
    }

    /**
     * Ops 0 to 5 are <, <=, >, >=, == and !=; any other op is false.
     */
    private static boolean compare(int value, int op, int operand) {
        switch (op) {
            case 0:
                return value < operand;
            case 1:
                return value <= operand;
            case 2:
                return value > operand;
            case 3:
                return value >= operand;
            case 4:
                return value == operand;
            case 5:
                return value != operand;
            default:
                return false;
        }
    }

    /**
     * Applies a script operator: 0 assigns, 1 and 6 add, 2 subtracts, 3 multiplies, 4 and 5 divide
     * and take the remainder, 7 takes the absolute operand, 8 to 10 are bitwise and, or and xor,
     * 11 inverts, and 12 and 13 shift. Ops 4 and 5 with a zero operand throw ArithmeticException.
     */
    private static short compute(int value, int op, int operand) {
        int result = value;
        switch (op) {
            case 0:
                result = operand;
                break;
            case 1:
                result = value + operand;
                break;
            case 2:
                result = value - operand;
                break;
            case 3:
                result = value * operand;
                break;
            case 4:
                result = value / operand;
                break;
            case 5:
                result = value % operand;
                break;
            case 6:
                result = value + operand;
                break;
            case 7:
                result = Math.abs(operand);
                break;
            case 8:
                result = value & operand;
                break;
            case 9:
                result = value | operand;
                break;
            case 10:
                result = value ^ operand;
                break;
            case 11:
                result = ~operand;
                break;
            case 12:
                result = value << operand;
                break;
            case 13:
                result = value >> operand;
                break;
            default:
                break;
        }
        // A result above 32767 throws NumberFormatException; everything else is cast to short.
        if (result > 32767) {
            throw new NumberFormatException("script");
        }
        return (short) result;
    }

    /**
     * Draws the actor in screen space unless it is hidden by flag 0x40 or 0x10 or by sprite flag
     * 1.
     */
    public final void paint(Graphics graphics) {
        if (!this.hasFlag(80) && (this.spriteDef.flags & 1) == 0) {
            // Screen position is the world position minus the camera, plus the view offset.
            int screenX = this.posX - world.cameraX() + world.viewOffsetX;
            int screenY = this.posY - world.cameraY() + world.viewOffsetY;
            switch (this.typeId) {
                case 3:
                    // Damage numbers: hp 0 draws frame 4 instead of digits, 60 px to the left.
                    if (this.hp == 0) {
                        this.paintWith(graphics, screenX - 60, screenY, 4, false, false);
                        return;
                    }
                    // A critical number first draws frame 3, then the digits.
                    if (this.hasAttacker) {
                        this.paintWith(graphics, screenX - 60, screenY, 3, false, false);
                    }
                    // Digits are cut from the number image in ten equal-width cells, in the order
                    // of the given digit string.
                    world.drawNumber(graphics, world.images[this.tileIds[0]], String.valueOf(this.hp), "0123456789", screenX, screenY,
                            world.images[this.tileIds[0]].getWidth() / 10, world.images[this.tileIds[0]].getHeight(), 17, 1, 0);
                    return;
                default:
                    // 离地时绘制影子
                    if (this.posY != this.groundY) {
                        graphics.setColor(4736858);
                        // An airborne actor gets a 24 by 5 rounded shadow on its ground line.
                        graphics.fillRoundRect(screenX - 12, this.groundY - world.cameraY() + world.viewOffsetY - 5, 24, 5, 8, 8);
                    }
                    this.paintAt(graphics, screenX, screenY, this.hasFlag(1), false);
                    break;
            }
        }
    }

    private static void spawnSpark(Actor actor) {
        byte count;
        // The ring count is the equipped skill's level, at least 2, and in scene modes up to 3 it
        // is always 6.
        if ((count = world.equippedSkill(2048).level) <= 1) {
            count = 2;
        }
        if (world.sceneMode <= 3) {
            count = 6;
        }
        // The ring of type 34 actors is centred on the caster's ground position with radii 60 and
        // 40.
        spawnRing(actor, 34, 0, count, actor.posX, actor.groundY, false, 60, 40);
    }

    private void updateSpin() {
        if (this.getFrame() == 0) {
            if (this.animDone) {
                this.setAction(1, true);
                this.phase = 0;
            }
        } else if (this.getFrame() == 1) {
            // Action 1 rotates for 30 ticks, then action 2 plays and the actor ends.
            if (this.phase >= 30) {
                this.setAction(2, true);
            } else if (this.typeId == 34) {
                // The position comes from MathUtil cos and sin of timer degrees around the home
                // point at radii 60 and 40.
                int angle = MathUtil.toRadians(MathUtil.toFixed(this.timer % 360));
                this.posX = this.homeX + MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(60), MathUtil.cos(angle)));
                this.groundY = this.homeY - MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(40), MathUtil.sin(angle)));
                this.posY = this.groundY - 2;
                // 20 degrees per tick, so 30 ticks cover 600 degrees.
                this.timer += 20;
                if (this.phase % 8 == 0 && this.victims.size > 0) {
                    this.victims.clear();
                }
            }
        }
        if (this.getFrame() == 2 && this.animDone) {
            this.endAction();
        }
    }

    // 以 (centerX, centerY) 为中心环形生成 count 个对象
    private static void spawnRing(Actor actor, int type, int frame, int count, int centerX, int centerY, boolean unique, int radiusX, int radiusY) {
        // With unique set, nothing spawns while any active actor of the same type already shows
        // the same frame.
        if (unique) {
            for (int i = 0; i < world.activeCount; ++i) {
                Actor other;
                if ((other = world.activeActors[i]).typeId == type && other.getFrame() == frame) {
                    return;
                }
            }
        }
        // Angles step by 360 / count from 0; a count that does not divide 360 gives one extra
        // actor. Example: 7 gives a step of 51 and angles 0 to 357, eight actors. A count of 0
        // fails with division by zero.
        int step = 360 / count;
        for (int angle = 0; angle < 360; angle += step) {
            Actor ring = world.spawnActor(type, 0, true, actor);
            int rad = MathUtil.toRadians(MathUtil.toFixed(angle));
            ring.posX = centerX + MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(radiusX), MathUtil.cos(rad)));
            ring.groundY = centerY - MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(radiusY), MathUtil.sin(rad)));
            ring.posY = ring.groundY - 2;
            ring.homeX = (short) centerX;
            ring.lastY = (short) centerY;
            ring.homeY = (short) centerY;
            ring.timer = (short) angle;
            // The radii are stored in vx and speedY, which the rotating updates read as radii
            // rather than velocities.
            ring.vx = (short) radiusX;
            ring.speedY = (short) radiusY;
            ring.setLevel(actor.level);
            ring.setAction(frame, true);
            ring.setFlag(1, false);
        }
    }

    private static void spawnFx(Actor actor, int kind) {
        // Kind 1 spawns a four-actor ring around the player and then also the single effect below.
        if (kind == 1) {
            spawnRing(actor, 16, kind, 4, player.posX, player.groundY, true, 70, 60);
        }
        if (kind == 2) {
            spawnRing(actor, 16, kind, 4, actor.posX, actor.groundY, true, 22, 22);
            return;
        }
        // The single effect copies the spawner's facing and position and plays action kind.
        Actor fx = world.spawnActor(16, kind, true, actor);
        fx.setFlag(1, actor.hasFlag(1));
        fx.copyPosition(actor);
        fx.setAction(kind, true);
        fx.setLevel(actor.level);
        fx.actionState = 0;
    }

    /**
     * Frame 0 snaps to the player on its first tick. Frame 1 spirals inward, losing 1 px of radius
     * per tick at 4° per tick. Frame 2 circles the owner for about 60 ticks. Clearing victims
     * every 8 ticks lets it hit again.
     */
    private void updateOrbit() {
        // Type 16 is driven only by this method; tick() does not call moveAndCollide for it, so vx
        // and speedY never move it as velocities.
        if (this.getFrame() == 0) {
            if (this.getSubFrame() == 0 && this.getSubFrameTicks() == 0) {
                this.hitsAnyRow = false;
                this.copyPosition(player);
            }
            if (this.animDone) {
                this.endAction();
                return;
            }
        } else if (this.getFrame() == 1) {
            // Angle and radii work as in updateSpin, around the fixed home point, while both radii
            // shrink by 1 per tick.
            int angle = MathUtil.toRadians(MathUtil.toFixed(this.timer % 360));
            this.posX = this.homeX + MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(this.vx), MathUtil.cos(angle)));
            this.groundY = this.homeY - MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(this.speedY), MathUtil.sin(angle)));
            this.posY = this.groundY - 2;
            this.timer += 4;
            // Radii are clamped at 0, and the actor ends once both reach 0.
            --this.vx;
            --this.speedY;
            if (this.vx < 0) {
                this.vx = 0;
            }
            if (this.speedY < 0) {
                this.speedY = 0;
            }
            if (this.phase % 8 == 0 && this.victims.size > 0) {
                this.victims.clear();
            }
            if (this.speedY <= 0 && this.vx <= 0) {
                this.endAction();
                return;
            }
        } else if (this.getFrame() == 2) {
            // Action 2 rotates around the owner's current position instead of the home point.
            int angle = MathUtil.toRadians(MathUtil.toFixed(this.timer % 360));
            this.posX = this.owner.posX + MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(this.vx), MathUtil.cos(angle)));
            this.groundY = this.owner.groundY - MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(this.speedY), MathUtil.sin(angle)));
            this.posY = this.groundY - 2;
            this.timer += 4;
            if (this.phase % 8 == 0 && this.victims.size > 0) {
                this.victims.clear();
            }
            if (this.phase > 60) {
                this.endAction();
            }
        }
    }

    /**
     * hitsAnyRow lets the shadow's hits land regardless of row, see findAttacker.
     */
    private static void spawnShadow(Actor actor) {
        // The shadow copies the spawner's facing, position and level.
        Actor shadow = world.spawnActor(19, 0, false, actor);
        shadow.moveDir = actor.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
        shadow.setFlag(1, actor.hasFlag(1));
        shadow.copyPosition(actor);
        shadow.onSpawn();
        shadow.setAction(0, true);
        shadow.setLevel(actor.level);
        shadow.actionState = 0;
        shadow.hitsAnyRow = true;
    }

    private void updateFinish() {
        if (this.animDone) {
            this.endAction();
        }
    }

    // 按 DROP_WEIGHTS 权重随机选择掉落：返回物品编号，-1 表示不掉落，Integer.MAX_VALUE 表示按区间随机
    private int pickDrop() {
        // Returns -1 when the actor has no drop table.
        if (this.dropTable == null) {
            return -1;
        }
        int i = 0;
        int count = 0;
        int slot = 0;
        // dropTable is the static DROPS array shared by every actor of that type, so these writes
        // re-roll slots 1–3 for all of them on each call: 45–53, 54–67 and 68 to items.length-3.
        this.dropTable[1] = (byte) world.random(45, 53);
        this.dropTable[2] = (byte) world.random(54, 67);
        this.dropTable[3] = (byte) world.random(68, world.items.length - 3);
        // Built once: 60 entries of slot 0, 10 of slot 1, 4 of slot 2, 4 of slot 3, one of slot 4
        // and 21 of -1. One roll from 0 to 99 thus gives slot 0 60 percent of the time and no drop
        // 21 percent.
        if (dropSlots == null) {
            dropSlots = new byte[100];
            while (i < 100) {
                dropSlots[i] = (byte) slot;
                i++;
                count++;
                if (slot == -1 || count < DROP_WEIGHTS[slot]) {
                    continue;
                }
                slot++;
                if (slot >= DROP_WEIGHTS.length) {
                    slot = -1;
                }
                count = 0;
            }
        }
        int pick;
        // Slot 4 is the range drop and is reported as Integer.MAX_VALUE.
        if ((pick = dropSlots[world.random(0, 99)]) == DROP_WEIGHTS.length - 1) {
            pick = Integer.MAX_VALUE;
        }
        // Slots 0 to 3 give their item id from the drop table; -1 and the range marker are
        // returned unchanged.
        return pick != -1 && pick != Integer.MAX_VALUE ? this.dropTable[pick] : pick;
    }

    /**
     * A range drop picks an item with an id from dropTable[4] to [5]; candidates must not be
     * empty. The item id goes in hp, and gold (iconType 9) stores its amount, from [6] to [7], in
     * mp. The drop is clamped 10 px inside the area.
     */
    private static void spawnDrop(Actor actor) {
        // No drop when pickDrop returns -1.
        int pick;
        if ((pick = actor.pickDrop()) < 0) {
            return;
        }
        Actor drop;
        // The range drop takes a random item among those whose id lies in dropTable[4] to
        // dropTable[5].
        if (pick == Integer.MAX_VALUE) {
            Drop[] candidates = world.itemsInRange(world.items, actor.dropTable[4], actor.dropTable[5]);
            int index = world.random(0, candidates.length - 1);
            drop = world.spawnActor(26, candidates[index].iconType, false, actor);
            drop.spriteDef.flags = 0;
            drop.hp = candidates[index].id;
        } else {
            drop = world.spawnActor(26, world.items[pick].iconType, false, actor);
            drop.spriteDef.flags = 0;
            drop.hp = pick;
            // Gold, icon type 9, rolls its amount from dropTable[6] to dropTable[7].
            if (world.items[pick].iconType == 9) {
                drop.mp = world.random(actor.dropTable[6], actor.dropTable[7]);
            }
        }
        drop.owner = actor;
        drop.copyPosition(actor);
        drop.actionState = 0;
        drop.onSpawn();
        // A 20 by 20 px pickup box is centred on the drop's ground position.
        drop.localBox = new short[] { -10, -10, 10, 10 };
        drop.spriteDef.flags = 0;
        // Drops are held 10 px inside the side bounds so the player can reach them.
        if (nearLeftEdge(drop.posX)) {
            drop.posX = world.boundLeft + 10;
            return;
        }
        if (nearRightEdge(drop.posX)) {
            drop.posX = world.boundRight - 10;
        }
    }

    /**
     * Drop life cycle: state 0 launches a hop, 1 falls until landing, 2 waits for the player, and
     * 3 and 4 remove it. A drop not collected within 300 ticks of landing disappears.
     */
    private void updateItem() {
        switch (this.actionState) {
            case 0:
                // A hop of speedY -20 against gravity 3 rises for six ticks before falling.
                this.speedY = -20;
                this.gravity = 3;
                this.actionState = 1;
                break;
            case 1:
                // Landing only stops vertical motion; any vx the drop carries keeps being applied
                // below.
                if (this.posY >= this.groundY && this.speedY > 0) {
                    this.stopMotion();
                    this.actionState = 2;
                }
                break;
            case 2:
                // Pickup tests the player's drawn position, not its ground position, against the
                // trigger box.
                if (this.boxOverlap(player.posX, player.posY, this.getTriggerBox())) {
                    // Action 9 is gold, whose amount is kept in mp; other drops keep their item id
                    // in hp and report when the item cannot be added.
                    if (this.getFrame() == 9) {
                        world.addGold(this.mp);
                        world.screen().showToast("得到" + this.mp + "金", false, true);
                    } else {
                        if (world.addItem(this.hp, 1, false)) {
                            world.screen().showToast("得到" + world.items[this.hp].name, false, true);
                        } else {
                            world.screen().showToast(world.items[this.hp].name + "过多", false, true);
                        }
                    }
                    this.actionState = 4;
                    break;
                }
                if (this.phase > 300) {
                    this.phase = 0;
                    this.actionState = 3;
                }
                break;
            case 3:
                this.endAction();
                break;
            case 4:
                this.endAction();
                break;
            default:
                break;
        }
        // Physics run after the state logic without tile or bounds checks, the same way as
        // moveStep.
        this.vx += this.accelX;
        this.posX += this.vx;
        this.speedY += this.gravity;
        this.posY += this.speedY + this.vy;
        this.groundY += this.vy;
        if (this.posY >= this.groundY && this.speedY > 0) {
            this.posY = this.groundY;
        }
    }

    private void stopMotion() {
        this.gravity = 0;
        this.speedY = 0;
    }

    private void endAction() {
        this.setFlag(68, true);
    }

    /**
     * Moves localBox to the current posX and groundY; the shared absBox is overwritten by each
     * call.
     */
    private short[] getTriggerBox() {
        this.absBox[0] = (short) (this.localBox[0] + this.posX);
        this.absBox[1] = (short) (this.localBox[1] + this.groundY);
        this.absBox[2] = (short) (this.localBox[2] + this.posX);
        this.absBox[3] = (short) (this.localBox[3] + this.groundY);
        return this.absBox;
    }

    private short[] getWorldBox() {
        if (world.isometric) {
            int packed;
            // The world's screen position is packed with x in the high 16 bits and y in the low 16
            // bits.
            short screenX = (short) ((packed = world.toScreen(this.posX, this.groundY)) >> 16 & 0xFFFF);
            short screenY = (short) (packed & 0xFFFF);
            this.worldBox[0] = (short) (this.offsets[0] + screenX);
            this.worldBox[1] = (short) (this.offsets[1] + screenY);
            // Facing left takes the right and bottom edges from offsets[3] and offsets[2] instead.
            if (this.hasFlag(1)) {
                this.worldBox[2] = (short) (this.offsets[3] + screenX);
                this.worldBox[3] = (short) (this.offsets[2] + screenY);
            } else {
                this.worldBox[2] = (short) (this.offsets[2] + screenX);
                this.worldBox[3] = (short) (this.offsets[3] + screenY);
            }
        } else {
            // Without the isometric view the offsets are in 4 px units: offsets of (-1, -1, 1, 1)
            // give a box 4 px around the ground position.
            this.worldBox[0] = (short) ((this.offsets[0] << 2) + this.posX);
            this.worldBox[1] = (short) ((this.offsets[1] << 2) + this.groundY);
            this.worldBox[2] = (short) ((this.offsets[2] << 2) + this.posX);
            this.worldBox[3] = (short) ((this.offsets[3] << 2) + this.groundY);
        }
        return this.worldBox;
    }

    private boolean overlaps(short[] array, short[] array2) {
        return rectOverlap(array[0], array[1], array[2], array[3], array2[0], array2[1], array2[2], array2[3]);
    }

    private boolean inRange(Actor actor, int rangeX, int rangeY) {
        return boxOverlap(this.posX, this.posY, actor.posX, actor.groundY, rangeX, rangeY);
    }

    private static boolean boxOverlap(int x1, int y1, int x2, int y2, int rangeX, int rangeY) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // Both ranges are inclusive, so a distance exactly equal to the range counts.
        return dy <= rangeY && dx <= rangeX;
    }

    /**
     * Inclusive point-in-box test that is false for a null box or when this actor has noCollide
     * set.
     */
    private boolean boxOverlap(int x, int y, short[] array) {
        return !this.noCollide && array != null && x <= array[2] && y <= array[3] && x >= array[0] && y >= array[1];
    }

    private boolean isSameRow(Actor actor) {
        int dy = this.groundY - actor.groundY;
        if (dy < 0) {
            dy = -dy;
        }
        return dy <= 12;
    }

    /**
     * Reads tile layer 2, with the isometric flag passed through; a result of -1 blocks movement
     * everywhere it is tested.
     */
    private static int getTile(int x, int y) {
        if (world.isometric) {
            return world.getTileAt(x, y, 2, true, false);
        }
        return world.getTileAt(x, y, 2, false, false);
    }

    public final void copyPosition(Actor actor) {
        this.posX = actor.posX;
        this.groundY = actor.groundY;
        this.posY = actor.posY;
        this.homeX = actor.homeX;
        this.lastY = actor.lastY;
        this.homeY = actor.homeY;
    }

    public final void setFrame(int frame, boolean force, boolean keepLoop) {
        // An unforced call with the current action keeps the running animation.
        if (force | frame != this.frameState[1]) {
            this.frameState[1] = frame;
            this.frameState[3] = 0;
            this.frameState[2] = 0;
            this.frameState[0] = this.spriteDef.firstFrame(this.frameState[1], this.frameState[2]);
            this.animDone = false;
            this.cachedFrame = -1;
            this.keepLoop = keepLoop;
            this.dirty = true;
        }
    }

    public final void updateFrame() {
        // The first updateFrame after setFrame only clears dirty, so the chosen first frame is
        // shown for one full tick.
        if (this.dirty) {
            this.dirty = false;
            return;
        }
        this.animDone = this.spriteDef.advance(this.frameState, this.keepLoop);
    }

    public final void paintAt(Graphics graphics, int x, int y, boolean flip, boolean b2) {
        if (!this.hidden) {
            // A cached frame other than -1 takes precedence over the frame computed by the
            // animation.
            this.paintWith(graphics, x, y, (this.cachedFrame != -1) ? this.cachedFrame : this.frameState[0], flip, b2);
        }
    }

    public final void paintFrame(Graphics graphics, int x, int y, int frame, int anchor, boolean flip, boolean b2) {
        this.setFrame(frame, false, true);
        if (anchor != 0) {
            // The anchor offset comes back packed with x in the high 16 bits and y in the low 16
            // bits, and is subtracted from the draw point.
            int packed = world.frameAnchor(anchor, 0, this.spriteDef.actionData[1 + frame * 5] & 0xFF, 1);
            x -= (packed & ~0xFFFF) >> 16;
            y -= packed & 0xFFFF;
        }
        this.paintAt(graphics, x, y, flip, b2);
    }

    public final void paintWith(Graphics graphics, int x, int y, int frame, boolean flip, boolean b2) {
        if (!this.hidden) {
            this.spriteDef.draw(graphics, this, x, y, frame, flip, b2);
        }
    }

    public final int getFrame() {
        return this.frameState[1];
    }

    private int getSubFrame() {
        return this.frameState[2];
    }

    private int getSubFrameTicks() {
        return this.frameState[3];
    }

    private int bodyEdge(int index, boolean flip) {
        return this.spriteDef.bodyBox(this.frameState[0], index, flip);
    }

    // 当前帧攻击框（世界坐标）
    private short[] getAttackBounds(boolean flip) {
        // Attack and body boxes are placed around the drawn position posY, so a jump lifts them
        // with the sprite.
        int frame = this.frameState[0];
        this.attackBounds[0] = (short) (this.spriteDef.attackBox(frame, 0, flip) + this.posX);
        this.attackBounds[1] = (short) (this.spriteDef.attackBox(frame, 1, flip) + this.posY);
        this.attackBounds[2] = (short) (this.spriteDef.attackBox(frame, 2, flip) + this.posX);
        this.attackBounds[3] = (short) (this.spriteDef.attackBox(frame, 3, flip) + this.posY);
        return this.attackBounds;
    }

    // 当前帧受击框（世界坐标）
    private short[] getBodyBounds(boolean flip) {
        int frame = this.frameState[0];
        this.bodyBounds[0] = (short) (this.spriteDef.bodyBox(frame, 0, flip) + this.posX);
        this.bodyBounds[1] = (short) (this.spriteDef.bodyBox(frame, 1, flip) + this.posY);
        this.bodyBounds[2] = (short) (this.spriteDef.bodyBox(frame, 2, flip) + this.posX);
        this.bodyBounds[3] = (short) (this.spriteDef.bodyBox(frame, 3, flip) + this.posY);
        return this.bodyBounds;
    }

    private boolean rectOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        if (!this.noCollide && !this.hidden) {
            // A box that has collapsed to a single point never overlaps anything.
            if (left1 == right1 && top1 == bottom1 || left2 == right2 && top2 == bottom2) {
                return false;
            }
            // Strict comparisons, so boxes that only touch do not overlap. Example: [0, 0, 10, 10]
            // and [10, 0, 20, 10] share an edge and give false.
            return left2 < right1 && top2 < bottom1 && right2 > left1 && bottom2 > top1;
        }
        return false;
    }

    /**
     * Takes position and size and counts touching edges as intersecting. Example: x 0 width 10 and
     * x 10 width 5 intersect.
     */
    public static boolean rectIntersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1;
    }

    /**
     * Returns all four animation slots to 0 and drops a pending dirty skip so a reused actor
     * starts clean.
     */
    private void clearFrames() {
        this.frameState[0] = 0;
        this.frameState[1] = 0;
        this.frameState[2] = 0;
        this.frameState[3] = 0;
        this.dirty = false;
    }
}
