import javax.microedition.lcdui.Graphics;

/**
 * Actor — 游戏对象 / Everything that moves in a stage: the player, the enemies, the shots of both
 * sides and the items. Positions and speeds are in 1/128 px.
 *
 * States: 1 moves (enemies, shots, items), 4 the player under control, 5 the player flying in or
 * out, or an enemy hit by the bomb, 6 dying, 0 gone (the owner removes it).
 */
public class Actor {
    // 对象种类 / kinds
    static final byte PLAYER = 0;
    static final byte ENEMY = 1;
    static final byte SHOT = 2;
    static final byte ENEMY_SHOT = 3;
    static final byte ITEM = 4;

    // 玩家子弹：伤害与速度(像素/帧)，按类型 0-11
    static final int[] SHOT_DAMAGE = {2, 3, 4, 2, 3, 4, 1, 2, 2, 3, 4, 3};
    static final int[] SHOT_SPEED = {8, 8, 8, 6, 6, 6, 9, 9, 9, 9, 9, 12};

    byte kind;
    public int x;
    public int y;
    int vx;
    int vy;
    public byte state = 1;
    public int type;
    public int frame;
    public int blinkTimer;
    public int speed;
    public int hp;
    int size; // 碰撞半宽(像素)
    int param; // 敌人的高度与路线
    int timer; // 敌人存在的帧数

    /**
     * The player at (px, py) in pixels, flying in with full hp.
     */
    public Actor(int px, int py) {
        this(PLAYER, 0, px << 7, py << 7, 0, 0);
        state = 5;
        hp = Define.MAX_HP;
        speed = 128;
        size = 8;
    }

    Actor(byte kind, int type, int x, int y, int vx, int vy) {
        this.kind = kind;
        this.type = type;
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
    }

    public void update() {
        switch (kind) {
            case ENEMY:
                updateEnemy();
                break;
            case SHOT:
                move();
                for (int i = 0; i < Define.enemies.length && state != 0; ++i) {
                    Actor e = Define.enemies[i];
                    if (e != null && (e.state == 1 || e.state == 5) && touches(e)) {
                        e.damage(SHOT_DAMAGE[type]);
                        state = 0;
                    }
                }
                break;
            case ENEMY_SHOT:
                move();
                if (touchesPlayer()) {
                    Define.player.hurt(2);
                    state = 0;
                }
                break;
            case ITEM:
                move();
                if ((Define.player.state == 4 || Define.player.state == 5) && touches(Define.player)) {
                    pickUp();
                    state = 0;
                }
                break;
        }
    }

    /**
     * Moves by the speed and animates; leaving the screen ends the actor.
     */
    private void move() {
        x += vx;
        y += vy;
        ++frame;
        if (x < -(32 << 7) || x > Define.maxX + (32 << 7) || y < -(32 << 7) || y > Define.maxY + (32 << 7)) {
            state = 0;
        }
    }

    private void updateEnemy() {
        ++timer;
        if (state == 5) {
            state = 1;
            damage(2); // 炸弹伤害
        }
        if (state != 1) {
            return;
        }
        if (type > 10) {
            // 首领：移到右侧后上下盘旋
            if (x <= Define.maxX - (40 << 7)) {
                vx = 0;
                if (vy == 0 || y > Define.maxY - (40 << 7)) {
                    vy = -128;
                } else if (y < 40 << 7) {
                    vy = 128;
                }
            }
        } else if (param / 8 == 1) {
            vy = (timer / 12) % 2 == 0 ? 192 : -192; // 波浪
        } else if (param / 8 == 2) {
            vy = Define.player.y > y ? 128 : -128; // 追踪玩家高度
        }
        x += vx;
        y += vy;
        if (timer % (type > 10 ? 12 : 40 - 2 * type) == 0 && x < Define.maxX) {
            fire();
        }
        if (touchesPlayer()) {
            Define.player.hurt(4);
            damage(10);
        }
        if (x < -((size + 8) << 7)) {
            state = 0; // 从左边离开，不计分
        }
    }

    /**
     * Even types fire a missile straight ahead; odd types and bosses aim a ball at the player.
     */
    private void fire() {
        Actor shot;
        if (type > 10 || type % 2 == 1) {
            int dx = Define.player.x - x;
            int dy = Define.player.y - y;
            int m = Math.max(Math.abs(dx), Math.abs(dy));
            if (m == 0) {
                return;
            }
            shot = new Actor(ENEMY_SHOT, 13, x, y, dx * 384 / m, dy * 384 / m);
        } else {
            shot = new Actor(ENEMY_SHOT, 12, x, y, -512, 0);
        }
        shot.size = 3;
        if (Define.place(Define.enemyShots, shot)) {
            ++Define.enemyShotCount;
        }
    }

    /**
     * A hit on an enemy: it blinks, and at no hp scores, may leave an item and bursts.
     */
    void damage(int amount) {
        hp -= amount;
        blinkTimer = 3;
        if (hp <= 0) {
            Define.score += type > 10 ? 5000 : 100 * (type + 1);
            if (type > 10 || Define.randomRange(0, 2) == 0) {
                Actor item = new Actor(ITEM, Define.randomRange(0, 4), x, y, -128, 0);
                item.size = 6;
                if (Define.place(Define.items, item)) {
                    ++Define.itemCount;
                }
            }
            Define.setEnemyState(this, (byte) 6);
        }
    }

    /**
     * A hit on the player: the hp bar trails the loss, a blink makes it safe for a while, and at no
     * hp it bursts and the respawn timer starts.
     */
    void hurt(int amount) {
        Define.hpAnim = hp * 3;
        hp -= amount;
        if (hp <= 0) {
            hp = 0;
            state = 6;
            frame = 0;
            Define.spawnTimer = 20;
        } else {
            blinkTimer = 20;
        }
    }

    private void pickUp() {
        switch (type) {
            case 0:
                Define.player.hp = Math.min(Define.player.hp + 5, Define.MAX_HP);
                break;
            case 1:
                ++Define.bombsLeft;
                break;
            case 2:
                if (Define.firePower < Define.MAX_POWER) {
                    ++Define.firePower;
                }
                break;
            case 3:
                Define.score += 1000;
                break;
            case 4:
                Define.score += 200;
                break;
        }
    }

    private boolean touchesPlayer() {
        return Define.player.state == 4 && Define.player.blinkTimer == 0 && touches(Define.player);
    }

    private boolean touches(Actor other) {
        int reach = (size + other.size) << 7;
        return Math.abs(other.x - x) < reach && Math.abs(other.y - y) < reach;
    }

    /**
     * The player fires gun 0 (main) or 1 (sub) from its nose; the form and fire power pick the shot.
     */
    public void shoot(int gun) {
        int power = Define.firePower;
        int shotType;
        if (Define.weapon == 0) {
            shotType = gun * 3 + Math.min(power, 2);
        } else {
            shotType = gun == 0 ? 6 + power : 11;
        }
        Actor shot = new Actor(SHOT, shotType, x + (16 << 7), y, SHOT_SPEED[shotType] << 7, 0);
        shot.size = 4;
        if (Define.place(Define.shots, shot)) {
            ++Define.shotCount;
        }
    }

    /**
     * The player's frame: the transform frame while turning, otherwise the level, up or down one.
     */
    public void updateSprite() {
        frame = Define.weapon > 1 ? Define.pendingWeapon : Define.moveDir;
    }

    /**
     * Runs the player's transform one frame: plane to robot (3) counts pendingWeapon down to 0,
     * robot to plane (2) counts it up to 3, and then the new form takes over.
     */
    private void transform() {
        if (Define.weapon == 3) {
            if (Define.pendingWeapon == 0) {
                Define.weapon = 1;
            } else {
                --Define.pendingWeapon;
            }
        } else if (Define.weapon == 2) {
            if (Define.pendingWeapon == 3) {
                Define.weapon = 0;
            } else {
                ++Define.pendingWeapon;
            }
        }
    }

    public void draw(Graphics g, Sprite sprite) {
        if (kind == PLAYER) {
            transform();
            updateSprite();
        }
        sprite.drawFrame(frame % sprite.frameCount, g, x >> 7, y >> 7);
        if (sprite.flame) {
            Define.fireSprites[kind == PLAYER ? 0 : 1].drawFrame(Define.frameCounter % 3, g,
                    (x >> 7) + sprite.flameX, (y >> 7) + sprite.flameY);
        }
    }

    public void draw(Graphics g, Sprite[] sprites) {
        sprites[frame % sprites.length].drawFrame(0, g, x >> 7, y >> 7);
    }
}
