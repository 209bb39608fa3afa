/*
 * Simulates one fighter, either the hero (no-argument constructor, level -1) or an enemy whose
 * level and variant set its sprites, health, armor, attack strength and pace. Each call to update
 * advances one tick: it runs the enemy AI or the hero's target pick, moves the fighter over the
 * tile map, advances any attack, then applies gravity, snaps the feet to the supporting tile, runs
 * the death sequence and regenerates. draw and drawHud render the state that update leaves.
 * Fighters share GameScreen statics: the enemies array, the leftAttacker and rightAttacker slots
 * enemies claim to engage the target from each side, the HUD row queue and the score.
 */
import javax.microedition.lcdui.Graphics;

public final class Fighter {
    /**
     * Map pixel position of the feet: the body spans posY - height up to posY, and hit tests treat
     * it as 7 px either side of posX.
     */
    public int posX;
    public int posY;
    public int height = 30;
    /**
     * Index into frameIndices, with animOffset added for walk frames: 0 to 3 walk cycle, 4
     * airborne, 5 slope idle, 10 stunned, 11 to 16 attack moves 0 to 5, 17 dying.
     */
    private int animState;
    /**
     * Set to 6 by handleTile on some slopes so walk frames 0 to 3 read entries 6 to 9; update
     * clears it at the start of each tick, and draw clears it for non-walk frames.
     */
    private int animOffset;
    /**
     * Walk step per animState, so one four-frame cycle advances 8 + 3 + 8 + 3 = 22 px.
     */
    private byte[] stepSizes = {8, 3, 8, 3, 8, 3, 8, 3};
    /**
     * The patrol band is patrolCenter ± patrolRange; update turns the enemy at its edges.
     */
    public int patrolCenter;
    public int patrolRange;
    /**
     * -1 marks the hero and switches off the enemy AI; an enemy's level indexes killPoints and the
     * sprite caches.
     */
    public byte level;
    public byte variant;
    public boolean walking;
    public boolean jumping;
    public boolean facingRight;
    public boolean lungeLeft;
    public boolean lungeRight;
    public boolean falling;
    public boolean velocityReset;
    /**
     * Set by stepForward or stepBack when the way ahead is blocked; the patrol code in update
     * consumes it by turning or jumping.
     */
    public boolean turnPending;
    public boolean stunned;
    /**
     * Facing of the attacker that last hit this fighter; while stunned, movement follows it
     * instead of facingRight.
     */
    public boolean knockbackRight;
    public boolean attackPending;
    /**
     * Chosen move, 0 to 5, indexing attackReach and the reach tables; scanForHit sets it and
     * handleAttack plays it.
     */
    public byte weaponIndex;
    /**
     * 0 when idle. Ground moves count up to 4 in handleAttack; jump moves 4 and 5 stay at 1 until
     * the apex, become 2 in applyGravity and are forced to 4 on landing by resetState.
     */
    private byte attackStep;
    /**
     * Recharges by one per handleAttack call up to 10; moves 4 and 5 are only offered at 10 and
     * empty it when they finish.
     */
    public byte energy;
    /**
     * Kept in tenths: full health is maxHealth * 10.
     */
    public int health;
    public int maxHealth;
    public byte lives;
    public byte armor = 1;
    public byte attackScale = 1;
    public byte regenRate = 1;
    /**
     * Nonzero for two HUD draws after a hit, which keeps the whole health bar red.
     */
    private byte hitFlash;
    /**
     * Set when an enemy's health drops to zero or below from a destroying hit, so handleDeath
     * awards the score once.
     */
    private boolean killPending = false;
    public boolean removeRequested = false;
    /**
     * Counts contacts with hazard tile type 2 between damage ticks.
     */
    private byte hazardContacts;
    /**
     * 0 while alive; counts ticks of the death sequence, which blinks the sprite and ends at 30.
     */
    public byte deathTimer;
    public Fighter target;
    /**
     * Jumps and lunges start when randomInt(0, aggression * 10) is below 10.
     */
    private byte aggression = 10;
    /**
     * Base threshold for starting an attack; each level adds 5.
     */
    private byte hitChance = 60;
    /**
     * Cycles 0 to stepCount - 1 once per tick, and ground walking only moves at 0, so a larger
     * stepCount walks more slowly.
     */
    private byte stepIndex = 0;
    public byte stepCount;
    /**
     * This enemy's index in GameScreen.enemies, also written into the attacker slots.
     */
    private byte slot;
    /**
     * Nonzero while cycleCombo backs the fighter off for two ticks after it hits a target that
     * stayed put.
     */
    private byte comboStep = 0;
    /**
     * 1-based HUD row for the health bar; 0 when the fighter holds none.
     */
    public byte queueSlot;
    /**
     * True while GameScreen.levelObjects reports a moving block over posX, which makes the step
     * methods test that block for collisions.
     */
    public boolean nearLock;
    public boolean usePressed = false;
    private int mapRight;
    private int mapBottom;
    public FlippableSprite bodySprite;
    public FlippableSprite headSprite;
    /**
     * Vertical speed: each tick moves fallSpeed * 2 px, down while falling and up while jumping.
     */
    private byte fallSpeed = 0;
    private int regenTimer = 0;
    public final int[] killPoints = {2, 4, 6, 8, 10};
    /**
     * Maps animState plus animOffset, 0 to 17, to one sprite frame used by both body and head.
     */
    private final byte[] frameIndices = {0, 1, 0, 2, 7, 12, 3, 4, 3, 5, 13, 14, 6, 9, 10, 8, 10, 11};
    /**
     * Horizontal reach per move, used to choose a move and to approach. Moves 3 to 5 reach further
     * here than in isHitAt because those moves carry the fighter forward.
     */
    private int[] attackReach = {3, 14, 16, 21, 39, 39};
    /**
     * Target x at the last stunned check, used to tell whether it has moved.
     */
    private int lastTargetX = 0;

    public Fighter(byte level, byte variant, int patrolCenter, int patrolRange, int spawnX, int spawnY, byte slot) {
        // Level 5 is folded into level 4 with head sprite 4 and tier 2, which triples health and
        // adds 2 to armor and attack.
        int tier = 0;
        if (level == 5) {
            level = 4;
            variant = 3;
            tier = 2;
        }
        this.level = level;
        this.variant = variant;
        setSprites(this.level, tier == 0 ? this.variant : (byte) 4);
        this.patrolCenter = patrolCenter;
        this.patrolRange = patrolRange;
        // Level 2 gives (10 + 10) * 1 = 20, so health starts at 200; level 5 gives (10 + 20) * 3 =
        // 90.
        this.maxHealth = (byte) (10 + 5 * level) * (1 + tier);
        // Level 2 gives 3 for both armor and attackScale; level 5 gives 1 + 2 + 4 = 7.
        this.armor = (byte) (1 + tier + level);
        this.attackScale = (byte) (1 + tier + level);
        this.target = GameScreen.player;
        this.spawn(spawnX, spawnY);
        // Levels 0 and 1 get 1 and step every tick, levels 2 and 3 every second tick, level 4
        // every third.
        this.stepCount = (byte) ((2 + this.level) / 2);
        this.slot = slot;
        // Uses the folded level, so a level-0 enemy regenerates nothing.
        this.regenRate = level;
    }

    /**
     * Creates the shared hero sprites. Position and health stay unset until spawn is called.
     */
    public Fighter() {
        GameScreen.heroBody = new FlippableSprite("body", 0, true, 0);
        GameScreen.heroHead = new FlippableSprite("headhero", 0, false, 167);
        this.bodySprite = GameScreen.heroBody;
        this.headSprite = GameScreen.heroHead;
        this.level = -1;
        this.maxHealth = 40;
        this.lives = 0;
        GameScreen.heroState = 0;
        this.stepCount = 1;
    }

    /**
     * Builds each body sprite once per body index, and each head once per body and head pair, in
     * GameScreen's caches, so fighters of the same kind share sprite objects.
     */
    public final void setSprites(byte body, byte head) {
        if (GameScreen.bodySprites[body] == null) {
            GameScreen.bodySprites[body] = new FlippableSprite("body", body + 1, true, 0);
        }
        this.bodySprite = GameScreen.bodySprites[body];
        if (GameScreen.headSprites[body][head] == null) {
            GameScreen.headSprites[body][head] = new FlippableSprite("head" + (head + 1), head + 1, false, 167);
        }
        this.headSprite = GameScreen.headSprites[body][head];
    }

    public final void update() {
        // Slopes set animOffset again later in this tick through handleTile.
        this.animOffset = 0;
        ++this.stepIndex;
        if (this.stepIndex >= this.stepCount) {
            this.stepIndex = 0;
        }
        if (this.level != -1) {
            // Runs while dying too, where tryClaimSlot sees the fighter as not visible and
            // releases its row.
            this.tryClaimSlot();
        }
        if (this.deathTimer == 0) {
            if (this.level != -1) {
                this.nearLock = GameScreen.levelObjects.isUnderMovingBlock(this.posX);
                // Only an enemy that holds, or may take, the attack slot on its side of the target
                // can engage; otherwise it patrols.
                if (this.isTargetInRange()) {
                    // Offers moves 0 to level + 1.
                    if (this.scanForHit(this.level + 1)) {
                        if (!GameScreen.enemiesPassive) {
                            // If the target is still stunned and stands at the same x as at the
                            // previous check, a two-tick back-off through cycleCombo starts.
                            if (this.target.stunned && this.attackStep == 0) {
                                if (this.target.posX == this.lastTargetX) {
                                    this.comboStep = 1;
                                } else {
                                    this.comboStep = 0;
                                }
                                this.lastTargetX = this.target.posX;
                            }
                            // At level 2 an attack starts when the roll exceeds 70; this roll
                            // never starts one on a stunned target.
                            if (GameUtil.randomInt(0, 100) > this.hitChance + 5 * this.level && !this.target.stunned) {
                                this.attackPending = true;
                            }
                        }
                        // A fitting move stops the fighter and turns it toward the target.
                        this.facingRight = this.target.posX > this.posX;
                        this.walking = false;
                    } else if (this.target.posX - this.attackReach[this.weaponIndex] - 7 > this.posX && !this.target.stunned) {
                        // If the target is more than the chosen move's reach plus 7 px away (this
                        // branch to the right, the next to the left) and not stunned, walk toward
                        // it.
                        this.facingRight = true;
                        this.walking = true;
                    } else if (this.target.posX + this.attackReach[this.weaponIndex] + 7 < this.posX && !this.target.stunned) {
                        this.facingRight = false;
                        this.walking = true;
                    } else {
                        // If the target is close enough or stunned, stand facing it and cancel any
                        // lunge.
                        this.walking = false;
                        this.facingRight = this.target.posX - this.posX >= 0;
                        this.lungeLeft = false;
                        this.lungeRight = false;
                    }
                } else if (!this.jumping && !this.falling) {
                    // Patrolling happens only on the ground.
                    if (!this.walking) {
                        this.walking = true;
                    }
                    // Outside the band the enemy heads back toward it.
                    if (this.posX > this.patrolCenter + this.patrolRange) {
                        this.facingRight = false;
                    } else if (this.posX < this.patrolCenter - this.patrolRange) {
                        this.facingRight = true;
                    }
                    // When blocked while heading away from the centre inside the band, turn back.
                    // When blocked while heading toward the centre, take a small random chance,
                    // with headroom, of a lunge jump over the obstacle.
                    if (this.turnPending) {
                        if (this.posX > this.patrolCenter && this.posX <= this.patrolCenter + this.patrolRange && this.facingRight) {
                            this.facingRight = false;
                        } else if (this.posX < this.patrolCenter && this.posX >= this.patrolCenter - this.patrolRange && !this.facingRight) {
                            this.facingRight = true;
                        } else if (this.posX > this.patrolCenter && !this.facingRight && GameUtil.randomInt(0, this.aggression * 10) < 10 && this.isClearAbove()) {
                            this.lungeLeft = true;
                            this.jumping = true;
                        } else if (this.posX < this.patrolCenter && this.facingRight && GameUtil.randomInt(0, this.aggression * 10) < 10 && this.isClearAbove()) {
                            this.lungeRight = true;
                            this.jumping = true;
                        }
                        this.turnPending = false;
                    }
                }
                // Spacing: when another grounded, living enemy faces the same way within 18 px
                // ahead and 7 px vertically, stop unless this one walks more often (smaller
                // stepCount). If that enemy is attacking, turn away instead.
                if (!this.jumping && !this.falling && this.walking) {
                    int i = 0;
                    while (i < GameScreen.enemies.length) {
                        if (i != this.slot && GameScreen.enemies[i] != null && !GameScreen.enemies[i].jumping && !GameScreen.enemies[i].falling && GameScreen.enemies[i].deathTimer == 0 && this.facingRight == GameScreen.enemies[i].facingRight && Math.abs(this.posY - GameScreen.enemies[i].posY) < 7 && Math.abs(this.posX - GameScreen.enemies[i].posX) < 18 && (this.facingRight ? this.posX < GameScreen.enemies[i].posX : this.posX > GameScreen.enemies[i].posX)) {
                            if (GameScreen.enemies[i].stepCount <= this.stepCount && !GameScreen.enemies[i].attackPending) {
                                this.walking = false;
                            }
                            if (GameScreen.enemies[i].attackPending) {
                                this.facingRight = !this.facingRight;
                            }
                        }
                        ++i;
                    }
                }
            } else if (this.attackPending) {
                // The hero picks a target only when an attack has been requested.
                this.findTarget();
            }
            // Knocked-back fighters move in the hit's direction instead of their facing.
            if (!this.stunned ? this.facingRight : this.knockbackRight) {
                this.stepForward();
            } else {
                this.stepBack();
            }
            this.cycleCombo();
            if (this.stunned) {
                // Face the attacker, since knockbackRight holds the attacker's facing.
                this.facingRight = !this.knockbackRight;
                this.animState = 10;
            }
            // Runs on every live tick, which also recharges energy and cancels attacks while
            // stunned.
            this.handleAttack(this.weaponIndex);
        }
        // Gravity runs even during the death sequence, so a dying fighter still lands.
        this.applyGravity();
        // The centre tile is tried first. The side probes 5 px out skip slope tiles, so a fighter
        // snaps only to a slope it stands on. If nothing supports it, falling is set and
        // applyGravity starts the fall.
        if (!this.jumping && !this.handleTile(TileMap.getTileType(this.posX, this.posY))) {
            byte tile = TileMap.getTileType(this.posX - 5, this.posY);
            if (tile != 4 && tile != 5 && tile != 6 && tile != 7 && tile != 11 && tile != 12 && !this.handleTile(tile)) {
                byte rightTile = TileMap.getTileType(this.posX + 5, this.posY);
                if (rightTile != 4 && rightTile != 5 && rightTile != 6 && rightTile != 7 && rightTile != 11 && rightTile != 12 && !this.handleTile(rightTile)) {
                    this.falling = true;
                }
            }
        }
        // Death waits for landing, so a fighter killed in the air finishes its hop first.
        if (this.health <= 0 && !this.falling && !this.jumping) {
            this.handleDeath();
        }
        this.regenerate();
    }

    /**
     * Candidates lie ahead or up to 7 px behind. The one with the smallest enemyX - posX - 7
     * (mirrored when facing left) wins, so the rearmost candidate beats ones further ahead. Target
     * becomes null when none qualifies and stays unchanged when there is no enemies array.
     */
    public final void findTarget() {
        int nearest = -1;
        int nearestDistance = -1;
        if (GameScreen.enemies != null) {
            for (int k = 0; k < GameScreen.enemies.length; ++k) {
                if (GameScreen.enemies[k] != null && (this.facingRight && GameScreen.enemies[k].posX > this.posX - 7) && (nearest == -1 || nearestDistance > GameScreen.enemies[k].posX - this.posX - 7)) {
                    nearestDistance = GameScreen.enemies[k].posX - this.posX - 7;
                    nearest = k;
                }
                if (GameScreen.enemies[k] != null && (!this.facingRight && GameScreen.enemies[k].posX < this.posX + 7) && (nearest == -1 || nearestDistance > this.posX + 7 - GameScreen.enemies[k].posX)) {
                    nearestDistance = this.posX + 7 - GameScreen.enemies[k].posX;
                    nearest = k;
                }
            }
            if (nearest != -1) {
                this.target = GameScreen.enemies[nearest];
            } else {
                this.target = null;
            }
        }
    }

    /**
     * Requires the slot for this side to be free or already held. Also requires vertical overlap
     * with the target, or the target up to three heights above with headroom; a living target
     * within 132 px; and the target from 15 px behind to 88 px ahead.
     */
    private boolean isTargetInRange() {
        boolean inRange = false;
        if ((GameScreen.leftAttacker == -1 && this.posX < this.target.posX) || GameScreen.leftAttacker == this.slot || (GameScreen.rightAttacker == -1 && this.posX > this.target.posX) || GameScreen.rightAttacker == this.slot) {
            if ((GameUtil.rangesOverlap(this.target.posY - this.target.height, this.target.posY, this.posY - this.height, this.posY) || GameUtil.rangesOverlap(this.target.posY - this.target.height, this.target.posY, this.posY - this.height * 3, this.posY - this.height) && this.isClearAbove()) && this.target.deathTimer == 0 && GameUtil.rangesOverlap(this.target.posX, this.target.posX, this.posX - 132, this.posX + 132)) {
                inRange = this.facingRight ? GameUtil.rangesOverlap(this.target.posX, this.target.posX, this.posX - 15, this.posX + 88) : GameUtil.rangesOverlap(this.target.posX, this.target.posX, this.posX - 88, this.posX + 15);
            }
            // In range, the fighter drops the slot for the side it no longer faces; out of range,
            // it drops both.
            if (inRange) {
                if (this.facingRight && GameScreen.rightAttacker == this.slot) {
                    GameScreen.rightAttacker = -1;
                }
                if (!this.facingRight && GameScreen.leftAttacker == this.slot) {
                    GameScreen.leftAttacker = -1;
                }
            } else {
                if (GameScreen.leftAttacker == this.slot) {
                    GameScreen.leftAttacker = -1;
                }
                if (GameScreen.rightAttacker == this.slot) {
                    GameScreen.rightAttacker = -1;
                }
            }
        }
        return inRange;
    }

    /**
     * Each call moves against the facing direction for comboStep 1 and 2 before clearing it, so
     * the back-off spans two ticks. walking is forced on so the step methods will move.
     */
    private final void cycleCombo() {
        if (this.comboStep == 0) {
            return;
        }
        this.walking = true;
        if (this.facingRight) {
            this.stepBack();
        } else {
            this.stepForward();
        }
        ++this.comboStep;
        if (this.comboStep == 3) {
            this.comboStep = 0;
        }
    }

    public final void handleAttack(int weapon) {
        // Move 0 counts as 1. Example: move 2 with attackScale 3 gives 6, which takeDamage turns
        // into 60 / armor health units.
        byte damage = (byte) ((weapon == 0 ? 1 : weapon) * this.attackScale);
        if (this.energy < 10) {
            ++this.energy;
        }
        // Being hit cancels the move in progress.
        if (this.stunned) {
            this.attackPending = false;
            this.attackStep = 0;
        }
        if (this.attackPending) {
            // An attacking enemy claims the slot for its side: facing right takes leftAttacker,
            // facing left takes rightAttacker.
            if (this.level != -1) {
                if (this.facingRight) {
                    GameScreen.leftAttacker = this.slot;
                } else {
                    GameScreen.rightAttacker = this.slot;
                }
            }
            // Hits land from attackStep 1 on. An enemy's blow needs a live, unstunned target
            // inside isHitAt's box, so the stun from one hit blocks repeats; the hero's blow asks
            // GameScreen.playerHitLands.
            if (!this.stunned && this.attackStep > 0 && (this.level != -1 && this.target != null && this.target.deathTimer == 0 && this.isHitAt(weapon) && !this.target.stunned || this.level == -1 && GameScreen.playerHitLands())) {
                this.target.hitBy(damage, this.facingRight, true);
                SoundClip.stopCurrent();
                if (this.weaponIndex > 3) {
                    MusicTracks.jumpHit.play();
                } else {
                    MusicTracks.hit.play();
                }
            }
            // Ground moves 0 to 3 take four calls: attackStep runs 1 to 4, and the attack frame
            // shows from step 2.
            switch (weapon) {
                case 0:
                case 1:
                case 2:
                case 3:
                    // Move 1 shifts 3 px forward at its start and 3 px back when it ends, leaving
                    // posX unchanged.
                    if (weapon == 1 && this.attackStep == 1) {
                        this.posX += this.facingRight ? 3 : -3;
                    }
                    // Move 3 advances through the walking code on steps 1 and 2, at most 5 px
                    // each.
                    if (weapon == 3 && this.attackStep > 0 && this.attackStep < 3) {
                        int startX = this.posX;
                        this.walking = true;
                        if (this.facingRight) {
                            this.stepForward();
                        } else {
                            this.stepBack();
                        }
                        if (this.facingRight && this.posX - startX > 5) {
                            this.posX = startX + 5;
                        }
                        if (!this.facingRight && startX - this.posX > 5) {
                            this.posX = startX - 5;
                        }
                        this.walking = false;
                    }
                    ++this.attackStep;
                    if (this.attackStep > 1) {
                        this.animState = 11 + weapon;
                        break;
                    }
                    break;
                case 4:
                case 5:
                    // A jump move starts one jump from the ground; applyGravity and resetState
                    // then advance attackStep.
                    if (!this.jumping && !this.falling && this.attackStep == 0) {
                        this.jumping = true;
                        this.attackStep = 1;
                        break;
                    }
                    break;
            }
            // Finishing clears attackPending; the jump moves also spend all energy.
            if (this.attackStep >= 4) {
                if (weapon == 1) {
                    this.posX -= this.facingRight ? 3 : -3;
                }
                this.attackStep = 0;
                this.attackPending = false;
                if (weapon == 4 || weapon == 5) {
                    this.energy = 0;
                }
            }
        }
    }

    /**
     * The strike box is a band 5 or 7 px tall ending verticalReach above the feet, and a 5 px
     * strip ending horizontalReach in front, tested against the target's height and ±7 px width.
     * Move 1 facing right at posX 100 tests x 109 to 114 and y posY - 28 to posY - 23.
     */
    public final boolean isHitAt(int type) {
        boolean result = false;
        int[] horizontalReach = {3, 14, 16, 16, 16, 16};
        int[] verticalReach = {23, 23, 19, 0, 18, 0};
        if (GameUtil.rangesOverlap(this.posY - verticalReach[type] - (type > 1 ? 7 : 5), this.posY - verticalReach[type], this.target.posY - this.target.height, this.target.posY)) {
            result = this.facingRight ? GameUtil.rangesOverlap(this.posX + horizontalReach[type] - 5, this.posX + horizontalReach[type], this.target.posX - 7, this.target.posX + 7) : GameUtil.rangesOverlap(this.posX - horizontalReach[type], this.posX - horizontalReach[type] + 5, this.target.posX - 7, this.target.posX + 7);
        }
        return result;
    }

    public final boolean scanForHit(int maxWeapon) {
        boolean result = false;
        this.weaponIndex = -1;
        if (this.target != null) {
            // Without full energy, the highest move offered drops by two, so 4 becomes 2 and 5
            // becomes 3.
            if (this.energy != 10 && (maxWeapon == 4 || maxWeapon == 5)) {
                maxWeapon -= 2;
            }
            int[] verticalReach = {23, 23, 19, 0, 18, 0};
            // Later moves overwrite earlier ones, so the highest-numbered move whose box reaches
            // the target wins.
            for (int i = 0; i < maxWeapon + 1; ++i) {
                if (GameUtil.rangesOverlap(this.posY - verticalReach[i] - (i > 1 ? 7 : 5), this.posY - verticalReach[i], this.target.posY - this.target.height, this.target.posY) && (result = this.facingRight ? GameUtil.rangesOverlap(this.posX + this.attackReach[i] - 5, this.posX + this.attackReach[i], this.target.posX - 7, this.target.posX + 7) : GameUtil.rangesOverlap(this.posX - this.attackReach[i], this.posX - this.attackReach[i] + 5, this.target.posX - 7, this.target.posX + 7))) {
                    this.weaponIndex = (byte) i;
                }
            }
            // result reflects only the last move tested, so a hit recorded in weaponIndex restores
            // it. With no hit, weaponIndex takes the top move, so update approaches using that
            // reach.
            if (!result && this.weaponIndex >= 0) {
                result = true;
            } else if (!result && this.weaponIndex < 0) {
                this.weaponIndex = (byte) maxWeapon;
            }
            // If no move fits and the target is within the band from 10 px above the head to three
            // heights above the feet, the fighter may jump toward it, subject to the aggression
            // roll and the headroom check.
            if (!result && this.level != -1 && GameUtil.rangesOverlap(this.posY - this.height * 3, this.posY - this.height - 10, this.target.posY - this.target.height, this.target.posY) && !this.target.stunned && !this.jumping && !this.falling && GameUtil.randomInt(0, this.aggression * 10) < 10 && this.isClearAbove()) {
                this.jumping = true;
                if (this.walking && this.facingRight) {
                    this.lungeRight = true;
                } else {
                    this.lungeLeft = true;
                }
            } else if (!result && this.level != -1 && GameUtil.rangesOverlap(this.posY, this.posY + this.height - 10, this.target.posY - this.target.height, this.target.posY - this.target.height - 10) && !this.target.stunned && this.jumping && !this.attackPending) {
                // Otherwise a second band test against the target's top can end a non-attack jump
                // early.
                this.jumping = false;
            }
        }
        return result;
    }

    public final void hitBy(int damage, boolean pushRight, boolean shouldDestroy) {
        // knockbackRight takes the attacker's facing. Setting jumping makes applyGravity pop the
        // victim up in a short hop.
        this.knockbackRight = pushRight;
        this.stunned = true;
        this.jumping = true;
        this.takeDamage(damage, shouldDestroy);
    }

    private void takeDamage(int damage, boolean shouldDestroy) {
        // Integer division: damage 6 against armor 3 removes 20, two max-health points; damage 1
        // against armor 7 removes 1.
        this.health -= damage * 10 / this.armor;
        this.hitFlash = 1;
        // Only enemies get killPending, and only from destroying hits; the hazard tile passes
        // false.
        if (this.health <= 0 && shouldDestroy && this.level != -1) {
            this.killPending = true;
        }
    }

    /**
     * Called on each grounded tick while health is at or below zero.
     */
    private void handleDeath() {
        this.animState = 17;
        // On the first tick, any attack slot is released so another enemy can engage.
        if (this.deathTimer == 0) {
            if (GameScreen.rightAttacker == this.slot) {
                GameScreen.rightAttacker = -1;
            }
            if (GameScreen.leftAttacker == this.slot) {
                GameScreen.leftAttacker = -1;
            }
        }
        ++this.deathTimer;
        if (this.deathTimer == 10) {
            if (this.level != -1) {
                MusicTracks.monsterDead.play();
            } else {
                MusicTracks.playerDead.play();
            }
        }
        // At 30 an enemy asks to be removed. The hero instead respawns at the level start with one
        // life fewer and full health, and dropping below zero lives ends the game.
        if (this.deathTimer == 30) {
            if (this.level != -1) {
                this.removeRequested = true;
            } else {
                this.deathTimer = 0;
                this.posX = GameScreen.spawnX[GameScreen.levelIndex];
                this.posY = GameScreen.spawnY[GameScreen.levelIndex];
                --this.lives;
                this.health = this.maxHealth * 10;
                if (this.lives < 0) {
                    GameScreen.running = false;
                    GameScreen.state = GameScreen.MESSAGE;
                    GameScreen.subState = GameScreen.GAME_OVER;
                }
            }
        }
        if (this.killPending) {
            // The enemy's level indexes killPoints for the score.
            GameScreen.player.addScore(this.level);
            this.killPending = false;
        }
    }

    /**
     * regenTimer climbs from 0 to 20, then the next live tick heals and resets it, so healing
     * comes every 21 ticks. Example: regenRate 2 adds 0.2 of a max-health point each time, capped
     * at full. During the death sequence the timer keeps counting.
     */
    private final void regenerate() {
        if (this.deathTimer == 0 && this.regenTimer >= 20) {
            this.health += this.regenRate;
            if (this.health > this.maxHealth * 10) {
                this.health = this.maxHealth * 10;
            }
            this.regenTimer = 0;
            return;
        }
        ++this.regenTimer;
    }

    public final void addScore(byte enemyLevel) {
        // Points are killPoints times (4 - difficulty), or half the power at difficulty 4 or
        // more. Index 2 at difficulty 1 gives 18; at difficulty 4 it gives 3.
        GameScreen.score += 4 - GameScreen.difficulty > 0 ? this.killPoints[enemyLevel] * (4 - GameScreen.difficulty) : this.killPoints[enemyLevel] / 2;
        ++GameScreen.hits;
    }

    /**
     * Checks the head tile and the three tiles above it, 48 px up, for solid type 1; a full jump
     * rises 72 px.
     */
    private final boolean isClearAbove() {
        int headY = this.posY - this.height;
        return TileMap.getTileType(this.posX, headY) != 1 && TileMap.getTileType(this.posX, headY - 16) != 1 && TileMap.getTileType(this.posX, headY - 32) != 1 && TileMap.getTileType(this.posX, headY - 48) != 1;
    }

    /**
     * While falling, speed grows by one per tick up to 8 (16 px per tick), clamped at the map
     * bottom. While jumping, each tick moves up fallSpeed * 2, then slows by one.
     */
    public final void applyGravity() {
        if (this.falling) {
            this.jumping = false;
            if (this.posY < this.mapBottom) {
                this.posY += this.fallSpeed * 2;
            } else {
                this.posY = this.mapBottom;
            }
            ++this.fallSpeed;
            if (this.fallSpeed > 8) {
                this.fallSpeed = 8;
            }
        }
        // A normal jump starts at 8 and rises 16 + 14 + ... + 2 = 72 px over eight ticks. A hop
        // while stunned or attacking starts at 3 and rises 6 + 4 + 2 = 12 px.
        if (this.jumping) {
            if (this.fallSpeed == 0) {
                this.fallSpeed = !this.stunned && this.attackStep <= 0 ? (byte) 8 : (byte) 3;
            }
            if ((this.stunned || this.attackStep > 0) && this.fallSpeed > 3) {
                this.fallSpeed = 3;
            }
            this.posY -= this.fallSpeed * 2;
            --this.fallSpeed;
            // When velocityReset is set, the jump is cut short into a fall.
            if (this.velocityReset) {
                this.fallSpeed = 0;
                this.velocityReset = false;
            }
            byte tile;
            // A solid or slope tile at head height pushes the fighter down to the next tile
            // boundary and turns the jump into a fall.
            if ((tile = TileMap.getTileType(this.posX, this.posY - this.height)) == 1 || tile == 4 || tile == 5 || tile == 6 || tile == 7) {
                this.posY = this.posY - (this.posY & 15) + 16;
                this.fallSpeed = 0;
            }
            if (this.fallSpeed == 0) {
                this.falling = true;
            }
        }
        if ((this.falling || this.jumping) && !this.stunned) {
            this.animState = 4;
        }
        // A jump move reaches step 2 at the apex, which shows the attack frame for the descent.
        if (this.attackStep == 1 && this.falling && this.fallSpeed == 0) {
            this.attackStep = 2;
        }
        if (this.attackStep == 2) {
            this.animState = 11 + this.weaponIndex;
        }
    }

    public final void stepForward() {
        int extra = 0;
        // Clamps 10 px short of the right map edge.
        if (this.posX >= this.mapRight - 10) {
            this.posX = this.mapRight - 10;
            return;
        }
        // Move 3's frame reaches further, so the probes look 10 px further ahead.
        if (this.animState == 14) {
            extra = 10;
        }
        // Probes ahead at the feet, mid body and head height.
        byte frontLow = TileMap.getTileType(this.posX + 8 + extra, this.posY - 1);
        byte frontMid = TileMap.getTileType(this.posX + 10 + extra, this.posY - 16);
        byte frontHigh = TileMap.getTileType(this.posX + 8 + extra, this.posY - 31);
        byte frontValue = TileMap.getTileValue(this.posX + 8 + extra, this.posY - 3);
        // Airborne lunges move 5 px per tick, and knockbacks and attacks 7 px, unless a wall is in
        // front: type 8 at any probe, or types 1 and 4 to 7 at mid or head height.
        if ((this.lungeRight || this.stunned || this.attackPending) && (this.falling || this.jumping) && frontLow != 8 && frontMid != 8 && frontHigh != 8 && frontMid != 1 && frontHigh != 1 && frontMid != 4 && frontHigh != 4 && frontMid != 5 && frontHigh != 5 && frontMid != 6 && frontHigh != 6 && frontMid != 7 && frontHigh != 7 && (!this.nearLock || !GameScreen.levelObjects.collidesMovingBlock(this.posX + 5, this.posY, this.facingRight))) {
            if (!this.stunned && !this.attackPending) {
                this.posX += 5;
                return;
            } else {
                this.posX += 7;
                return;
            }
        }
        // Ground walking moves only on throttle ticks, when stepIndex is 0.
        if (this.walking && !this.falling && !this.jumping && this.stepIndex == 0) {
            // A blocked way sets turnPending and the idle frame instead of moving; tile value 38
            // counts as a block only in tileset 0.
            if (frontLow == 8 || frontMid == 8 || frontHigh == 8 || (frontValue == 38 && TileMap.tilesetIndex[GameScreen.levelIndex] == 0) || (this.nearLock && GameScreen.levelObjects.collidesMovingBlock(this.posX, this.posY, this.facingRight)) || frontHigh == 4 || frontHigh == 5 || frontHigh == 6 || frontHigh == 7) {
                this.turnPending = true;
                this.animState = 0;
                return;
            }
            ++this.animState;
            if (this.animState >= 4) {
                this.animState = 0;
            }
            byte before = TileMap.getTileType(this.posX, this.posY - 1);
            // Slope following: on type 5 or 7 both before and after the step, rise by the step;
            // type 11 rises two thirds (an 8 px step gives 5); types 4 and 6 descend by the step
            // and 12 by two thirds. handleTile corrects the height later in the same update.
            byte after = TileMap.getTileType(this.posX + this.stepSizes[this.animState], this.posY - 1);
            this.posX += this.stepSizes[this.animState];
            if ((before == 7 || before == 5) && (after == 7 || after == 5)) {
                this.posY -= this.stepSizes[this.animState];
            }
            if (before == 11) {
                this.posY -= this.stepSizes[this.animState] * 2 / 3;
            }
            if (before == 6 || before == 4) {
                this.posY += this.stepSizes[this.animState];
            }
            if (before == 12) {
                this.posY += this.stepSizes[this.animState] * 2 / 3;
            }
        }
    }

    /**
     * Mirror of stepForward: clamps at x 10 and blocks on tile value 39. When walking left the
     * slope roles swap, with 4 and 6 rising, 12 rising two thirds, 5 and 7 descending and 11
     * descending two thirds.
     */
    public final void stepBack() {
        int extra = 0;
        if (this.posX <= 10) {
            this.posX = 10;
            return;
        }
        if (this.animState == 14) {
            extra = 10;
        }
        byte frontLow = TileMap.getTileType(this.posX - 8 - extra, this.posY - 1);
        byte frontMid = TileMap.getTileType(this.posX - 10 - extra, this.posY - 16);
        byte frontHigh = TileMap.getTileType(this.posX - 8 - extra, this.posY - 31);
        byte frontValue = TileMap.getTileValue(this.posX - 8 - extra, this.posY - 3);
        if ((this.lungeLeft || this.stunned || this.attackPending) && (this.falling || this.jumping) && frontLow != 8 && frontMid != 8 && frontHigh != 8 && frontMid != 1 && frontHigh != 1 && frontMid != 4 && frontHigh != 4 && frontMid != 5 && frontHigh != 5 && frontMid != 6 && frontHigh != 6 && frontMid != 7 && frontHigh != 7 && (!this.nearLock || !GameScreen.levelObjects.collidesMovingBlock(this.posX - 5, this.posY, this.facingRight))) {
            if (!this.stunned && !this.attackPending) {
                this.posX -= 5;
                return;
            } else {
                this.posX -= 7;
                return;
            }
        }
        if (this.walking && !this.falling && !this.jumping && this.stepIndex == 0) {
            if (frontLow == 8 || frontMid == 8 || frontHigh == 8 || (frontValue == 39 && TileMap.tilesetIndex[GameScreen.levelIndex] == 0) || (this.nearLock && GameScreen.levelObjects.collidesMovingBlock(this.posX, this.posY, this.facingRight)) || frontHigh == 4 || frontHigh == 5 || frontHigh == 6 || frontHigh == 7) {
                this.turnPending = true;
                this.animState = 0;
                return;
            }
            ++this.animState;
            if (this.animState >= 4) {
                this.animState = 0;
            }
            byte before = TileMap.getTileType(this.posX, this.posY - 1);
            byte after = TileMap.getTileType(this.posX - this.stepSizes[this.animState], this.posY - 1);
            this.posX -= this.stepSizes[this.animState];
            if ((before == 6 || before == 4) && (after == 6 || after == 4)) {
                this.posY -= this.stepSizes[this.animState];
            }
            if (before == 12) {
                this.posY -= this.stepSizes[this.animState] * 2 / 3;
            }
            if (before == 7 || before == 5) {
                this.posY += this.stepSizes[this.animState];
            }
            if (before == 11) {
                this.posY += this.stepSizes[this.animState] * 2 / 3;
            }
        }
    }

    /**
     * posY & 15 is the depth within a 16 px tile, so posY - (posY & 15) is the tile top. Each
     * supporting type puts the feet on its surface for the current posX and returns true; other
     * types return false and leave the fighter unsupported.
     */
    private final boolean handleTile(byte tile) {
        boolean standable = false;
        switch (tile) {
            // Flat ground: feet on the tile top.
            case 1:
            case 3:
                this.resetState();
                standable = true;
                this.posY -= this.posY & 15;
                break;
            // Type 2: feet 10 px into the tile.
            case 2:
                this.resetState();
                standable = true;
                this.posY = this.posY - (this.posY & 15) + 10;
                // Type 2 hurts on every sixth contact. Damage equal to the armor always removes 10
                // through takeDamage, one max-health point, whatever the armor.
                if (this.hazardContacts >= 5) {
                    this.takeDamage(this.armor, false);
                    this.hazardContacts = 0;
                    break;
                } else {
                    ++this.hazardContacts;
                    break;
                }
            // Types 6, 7, 9 and 10 first move up into the row above, then fall through to the
            // matching surface 4, 5, 11 or 12 measured in that row.
            case 6:
                this.posY = this.posY - (this.posY & 15) - 1;
            // Type 4 descends to the right: at posX & 15 = 10 the feet sit 10 px below the tile
            // top. Facing left, walk frames switch to entries 6 to 9; facing right uses frame
            // state 5; neither applies while attacking.
            case 4:
                this.resetState();
                standable = true;
                this.posY = this.posY - (this.posY & 15) + (this.posX & 15);
                if (this.attackStep == 0) {
                    if (!this.facingRight) {
                        this.animOffset = 6;
                        break;
                    } else {
                        this.animState = 5;
                        break;
                    }
                }
                break;
            case 7:
                this.posY = this.posY - (this.posY & 15) - 1;
            // Type 5 rises to the right, from 16 px below the top at the tile's left edge to 1 px
            // at its right edge.
            case 5:
                this.resetState();
                standable = true;
                this.posY = this.posY - (this.posY & 15) + 16 - (this.posX & 15);
                if (this.attackStep == 0) {
                    if (this.facingRight) {
                        this.animOffset = 6;
                        break;
                    } else {
                        this.animState = 5;
                        break;
                    }
                }
                break;
            case 9:
                this.posY = this.posY - (this.posY & 15) - 1;
            // Type 11 rises at half slope, from 16 to 9 px below the top.
            case 11:
                this.resetState();
                standable = true;
                this.posY = this.posY - (this.posY & 15) + 16 - (this.posX & 15) / 2;
                break;
            case 10:
                this.posY = this.posY - (this.posY & 15) - 1;
            // Type 12 descends at half slope: (16 + 0) / 2 = 8 px at the left edge, 15 at the
            // right.
            case 12:
                this.resetState();
                standable = true;
                this.posY = this.posY - (this.posY & 15) + (16 + (this.posX & 15)) / 2;
                break;
            // Type 13: feet 2 px into the tile.
            case 13:
                this.resetState();
                standable = true;
                this.posY = this.posY - (this.posY & 15) + 2;
                break;
        }
        return standable;
    }

    /**
     * Landing cleanup, run by every supporting tile in handleTile.
     */
    private final void resetState() {
        this.falling = false;
        this.fallSpeed = 0;
        this.lungeLeft = false;
        this.lungeRight = false;
        this.stunned = false;
        // The hero re-faces the held direction on landing.
        if (this.level == -1 && this.walking) {
            this.facingRight = GameScreen.inputRight;
        }
        // A jump move in progress ends on touchdown; attackStep 4 makes the next handleAttack
        // finish it.
        if (this.attackStep > 0 && (this.weaponIndex == 4 || this.weaponIndex == 5)) {
            this.attackStep = 4;
        }
        if (!this.walking && !this.falling && this.attackStep == 0) {
            this.animState = 0;
        }
    }

    // Keeps the on-screen enemy's health bar row in the shared HUD queue up to date.
    public final boolean tryClaimSlot() {
        boolean visible = false;
        // Visible means alive, posX ± 5 within the 132 px wide view, and vertical overlap with the
        // target.
        if (this.deathTimer == 0 && !this.removeRequested && GameUtil.rangesOverlap(TileMap.scrollX, TileMap.scrollX + 132, this.posX - 5, this.posX + 5) && GameUtil.rangesOverlap(this.target.posY - this.target.height, this.target.posY, this.posY - this.height, this.posY)) {
            visible = true;
            // A newly visible fighter appends a row. One hole left by a departed fighter is
            // tracked in freeHudSlot; the fighter just below it moves up, either shrinking the
            // list if it was last or handing the hole down a row.
            if (this.queueSlot == 0) {
                ++GameScreen.hudSlots;
                this.queueSlot = GameScreen.hudSlots;
            } else if (GameScreen.freeHudSlot != 0 && GameScreen.freeHudSlot + 1 == this.queueSlot) {
                if (GameScreen.hudSlots == this.queueSlot) {
                    this.queueSlot = GameScreen.freeHudSlot;
                    GameScreen.freeHudSlot = 0;
                    --GameScreen.hudSlots;
                } else {
                    byte temp = this.queueSlot;
                    this.queueSlot = GameScreen.freeHudSlot;
                    GameScreen.freeHudSlot = temp;
                }
            }
        }
        // On leaving, a fighter swaps into the tracked hole, drops the last row, or records its
        // own row as the hole; after a swap, its row is released on a later tick.
        if (!visible && this.queueSlot != 0) {
            if (GameScreen.freeHudSlot != 0) {
                if (this.queueSlot == GameScreen.hudSlots) {
                    this.queueSlot = GameScreen.freeHudSlot;
                    --GameScreen.hudSlots;
                    GameScreen.freeHudSlot = 0;
                } else {
                    byte temp = this.queueSlot;
                    this.queueSlot = GameScreen.freeHudSlot;
                    GameScreen.freeHudSlot = temp;
                }
            } else if (this.queueSlot == GameScreen.hudSlots) {
                --GameScreen.hudSlots;
                this.queueSlot = 0;
            } else {
                GameScreen.freeHudSlot = this.queueSlot;
                this.queueSlot = 0;
            }
        }
        return visible;
    }

    public final void drawHud(Graphics g, boolean isPlayer) {
        // Enemy bars stack in rows 10 px apart from y 5; the hero's bar sits at the top left.
        int y = !isPlayer ? 10 * this.queueSlot - 5 : 5;
        int x = isPlayer ? 10 : 82;
        // Scales health to 40 px: 250 of 400 gives 25.
        int width = 40 * this.health / (this.maxHealth * 10);
        g.setClip(x, y, 40, 5);
        g.setColor(0xFF0000);
        g.fillRect(x, y, 40, 5);
        // While hitFlash runs, the green colour is skipped so the remaining health also draws red;
        // it clears on the third draw.
        if (this.hitFlash > 0) {
            ++this.hitFlash;
            if (this.hitFlash == 3) {
                this.hitFlash = 0;
            }
        } else {
            g.setColor(0x05FE1C);
        }
        // The enemy bar empties toward its right edge at x 122.
        g.fillRect(isPlayer ? 10 : 122 - width, y, width, 5);
        int[] background = {16, 6, 7, 7};
        int i = 0;
        // One icon per remaining life at y 15; enemies draw none while their lives stay 0.
        while (i < this.lives) {
            GameUtil.drawImage(g, GameScreen.hudImage, background, 10 + 10 * i, 15);
            ++i;
        }
        if (isPlayer) {
            g.setClip(0, 0, 132, 176);
            if (this.energy < 10) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0x05FE1C);
            }
            // The energy dial covers 36 degrees per point and is full at 10. The start angle is
            // wrapped into range: energy 7 gives -72, drawn as 288.
            g.fillArc(60, 2, 10, 10, 180 - 36 * this.energy >= 0 ? 180 - 36 * this.energy : 540 - 36 * this.energy, 36 * this.energy);
        }
    }

    public final void draw(Graphics g) {
        // Drawn every tick while alive and on odd ticks while dying, which blinks it. Sprites
        // anchor 39 px above the feet, shift by the scroll offset, and mirror when facing left.
        if (this.deathTimer == 0 || (this.deathTimer & 1) == 1) {
            // The slope offset applies only to walk frames 0 to 3.
            if (this.deathTimer > 0 || this.animState > 3) {
                this.animOffset = 0;
            }
            this.bodySprite.draw(g, this.frameIndices[this.animState + this.animOffset], this.posX - TileMap.scrollX, this.posY - TileMap.scrollY - 39, !this.facingRight);
            this.headSprite.draw(g, this.frameIndices[this.animState + this.animOffset], this.posX - TileMap.scrollX, this.posY - TileMap.scrollY - 39, !this.facingRight);
        }
    }

    public final void spawn(int x, int y) {
        // Map bounds come from the level's size in 16 px tiles.
        this.mapRight = TileMap.mapWidths[GameScreen.levelIndex] * 16;
        this.mapBottom = TileMap.mapHeights[GameScreen.levelIndex] * 16;
        this.posX = x;
        this.posY = y;
        this.walking = false;
        this.jumping = false;
        this.facingRight = true;
        this.lungeLeft = false;
        this.lungeRight = false;
        this.falling = false;
        this.velocityReset = false;
        this.turnPending = false;
        this.stunned = false;
        this.knockbackRight = false;
        this.attackPending = false;
        this.attackStep = 0;
        this.animState = 0;
        this.queueSlot = 0;
        // Needs maxHealth already set.
        this.health = this.maxHealth * 10;
        this.hitFlash = 0;
        this.hazardContacts = 0;
        this.deathTimer = 0;
        // Spawning the hero also starts a new score and frees both attacker slots.
        if (this.level == -1) {
            GameScreen.score = 0;
            GameScreen.hits = 0;
            GameScreen.rightAttacker = -1;
            GameScreen.leftAttacker = -1;
        }
    }
}
