/*
 * Enemy objects chain into one static singly linked list through head, tail and next, and each is
 * appended as it is built. The caller drives each one through update(angle), which steps the
 * animation by wall-clock time and runs the behaviour picked by the type code. It then tests the
 * hitbox against the player and returns the damage dealt. paint() draws the current frame plus
 * extras for that type. Positions are kept both in pixels and in fixed point with 5 fractional
 * bits (pixel << 5). A shared 64-entry sine table feeds directionCode, sine, cosine and moveBy.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy {

	public static final byte[] idleFrames = {3, 4};
	public static final byte[] alertFrames = {0, 1, 0};
	public static final byte[] attackFrames = {1, 2, 3, 2};
	public static final byte[] turnFrames = {2, 0, 1};
	
	public static final byte[] wobbleOffsets = {-13, -18, 4, 8, -20, 4};
	/**
	 * Indexed by facing (0 or 1) and added to x to place the object that types 24 and 29 spawn.
	 */
	public static final int[] facingOffsets = {-32, 1};
	
	/**
	 * Filled on the first construction, so sine, cosine, moveBy and directionCode's callers need
	 * at least one Enemy to exist first.
	 */
	private static int[] sineTable = null;
		
	
	public short type;
	/**
	 * fixedX/fixedY are x/y times 32; for example y = 10 gives fixedY = 320. homeX/homeY are set
	 * only by types 20 and 25, and baseX/baseY only by type 19.
	 */
	public int x, y, fixedX, fixedY, homeX = 0, homeY = 0, baseX, baseY;
	public int state = 0;
	public int facing = 0;
	public int damage;
	/**
	 * velocityX starts at -3 and is also the vertical patrol speed for type 20; targetY and
	 * riseSpeed are fixed-point values used by type 30.
	 */
	public int targetY, riseSpeed, velocityX = -3;
	public boolean touching = false;
		
	public long nextFrameTime;
	public Sprite[] sprites;
	public byte[] anchor, animation;
	public byte[][] hitBoxes;
	public int frame;
	/**
	 * Sized 12 for type 16 only: 4 segments times 3 limbs, with limb k of segment i at index i*3 +
	 * k.
	 */
	public int[] limbX, limbY;
		
	public GameWorld world;
	public Enemy next;
	public static Enemy head;
	public static Enemy tail;
		
	public Enemy(GameWorld world, int x, int y, short type, Sprite[] sprites, byte[] animation, byte[][] hitBoxes, byte[] anchor, int damage) {
		// Each entry is copied as a signed byte, so table values lie between -128 and 127.
		if (Enemy.sineTable == null) {
			Enemy.sineTable = new int[64];
			byte[] sines = Main.readResource("/bytes.bin", 5);
			for (int i = 0; i < 64; i++) {
				Enemy.sineTable[i] = sines[i];
			}
		}
		
		this.world = world;
		this.x = x;
		this.y = y;
		fixedY = (y << 5);
		targetY = (y << 5);
		this.type = type;
		frame = 0;
		this.sprites = sprites;
		this.animation = animation;
		this.hitBoxes = hitBoxes;
		this.anchor = anchor;
		this.damage = damage;
		if (this.animation != null) {
			// Frame delays always come from sprites[0], whatever the facing.
			nextFrameTime = System.currentTimeMillis() + this.sprites[0].frameDelays[this.animation[this.frame]];
		}
		switch (this.type) {
			case 19:
				// Type 19 centres x on the sprite, keeps the spawn point as its base, then starts
				// at a random depth below it.
				this.x = (x - sprites[0].width / 2);
				this.baseX = this.x;
				this.baseY = this.y;
				this.y = (y + Main.randomInt(75));
				break;
			case 26:
				// A random start frame keeps type 26 instances out of step with one another.
				frame = Main.randomInt(this.animation.length);
				break;
			case 16:
				this.limbX = new int[12];
				this.limbY = new int[12];
				break;
		}
		// An empty list has head == null; nothing in this class removes an entry.
		if (Enemy.head == null) {
			Enemy.head = this;
		}
		else {
			Enemy.tail.next = this;
		}
		Enemy.tail = this;
	}
		
	public final void paint(Graphics g, int animFrame) {
		byte currentFrame = 0;
		if (animation != null) {
			currentFrame = animation[frame];
			sprites[facing].drawFrame(g, currentFrame, x - anchor[0], y - anchor[1]);
		}
		switch (type) {
			case 19:
				// Type 19 draws its own frame only while above baseY, and respawns below its base
				// from within paint once it has touched the player.
				if (y < baseY) {
					sprites[0].drawFrame(g, 0, x, y);
				}
				if (touching) {
					y = baseY + Main.randomInt(75);
				}
				break;
			case 24:
			case 29:
			case 30:
				if (currentFrame > 1) {
					sprites[facing].drawFrame(g, 5, x - anchor[0], y - anchor[1]);
				}
				break;
			case 26:
				if (currentFrame < 2) {
					sprites[facing].drawFrame(g, 3, x - anchor[0], y - anchor[1] + currentFrame);
				}
				break;
			case 16:
				final Sprite sprite = world.tilesSprite;
				for (int i = 0; i < 4; i++) {
					// Each limb point is drawn with tile frame 17, shifted by 8 pixels to centre
					// the 16-pixel tile.
					sprite.drawFrame(g, 17, limbX[i*3 + 0] - 8, limbY[i*3 + 0] - 8);
					sprite.drawFrame(g, 17, limbX[i*3 + 1] - 8, limbY[i*3 + 1] - 8);
					sprite.drawFrame(g, 17, limbX[i*3 + 2] - 8, limbY[i*3 + 2] - 8);
				}
				break;
		}
	}
		
	public final int update(int angle) {
		boolean doCollisions = true;
		// At most one frame advances per call, even if several delays have passed.
		if (animation != null && nextFrameTime < System.currentTimeMillis()) {
			frame++;
			if (frame >= animation.length) {
				frame = 0;
			}
			nextFrameTime = System.currentTimeMillis() + sprites[0].frameDelays[animation[frame]];
		}
			
		int dx, dy, homeDx, homeDy, sinA, sinB, sinC, cosA, cosB, cosC;
			
		switch (type) {
			case 26:
				switch (state) {
					default:
						break;
					case 1:
						// Type 26 fires once per cycle: in state 0 it waits for frame value 2 and
						// shoots if the player is within 100 px (10000 = 100²), then in state 1
						// waits for frame value 0.
						if (animation[frame] == 0) {
							state = 0;
						}
						break;
					case 0:
						if (animation[frame] == 2) {
							state = 1;
							dx = world.playerX + GameWorld.scrW_2 - x;
							dy = world.playerY + GameWorld.scrH_2 - y;
							if (dx*dx + dy*dy < 10000) {
								// Unlike types 24 and 29, this spawn passes fixed-point
								// coordinates and a direction code aimed at the player.
								world.spawnObject((short)2, x << 5, y << 5, directionCode(
									world.playerX + GameWorld.scrW_2 - x,
									world.playerY + GameWorld.scrH_2 - y
								), world.pearlSprite);
							}
						}
						break;
				}
				break;
			case 20:
			case 25:
				dx = 0;
				dy = 0;
				// Within 60 px (3600 = 60²), state 0 first records home. The enemy gives up (state
				// 3) beyond 150 px from home and otherwise chases (state 1); losing the player
				// while chasing makes it return (state 2).
				if (state != 3) {
					dx = world.playerX + GameWorld.scrW_2 - x;
					dy = world.playerY + GameWorld.scrH_2 - y;
					if (dx*dx + dy*dy < 3600) {
						if (state == 0) {
							homeX = x;
							homeY = y;
							frame = 0;
						}
						homeDx = homeX - x;
						homeDy = homeY - y;
						if (homeDx*homeDx + homeDy*homeDy > 150*150) {
							state = 3;
							animation = Enemy.attackFrames;
						}
						else {
							state = 1;
							animation = Enemy.alertFrames;
						}
					}
					else if (state == 1) {
						state = 2;
						animation = Enemy.attackFrames;
					}
				}
				switch (state) {
					case 0: // patrol
						// Type 25 patrols along x and type 20 along y, both at velocityX; map tile
						// value 31 reverses them.
						if (type == 25) {
							x += velocityX;
						} else {
							y += velocityX;
						}
						fixedX = x << 5;
						fixedY = y << 5;
						if (GameWorld.tileMap[(x/16) + (y/16) * GameWorld.mapWidth] == 31) {
							facing = (facing == 1) ? 0 : 1;
							velocityX = -velocityX;
						}
						break;
					case 1: // move towards the player
						if (touching) {
							state = 3;
							animation = Enemy.attackFrames;
						} else {
							moveBy(dx, dy, 96);
						}
						break;
					case 2:
					case 3: // return home
						moveBy(homeX - x, homeY - y, 96);
						
						// Snaps home once within 3 px on both axes, then restores facing from the
						// sign of velocityX.
						if (Math.abs(x - homeX) >= 3 || Math.abs(y - homeY) >= 3) {
							break;
						}
						x = homeX;
						y = homeY;
						state = 0;
						if (velocityX < 0) {
							facing = 0;
						} else {
							facing = 1;
						}
						break;
				}
				break;
			case 19:
				// Type 19 rises 2 px per update and only collides at or above baseY. Once 20 px
				// above the base, it respawns below when y <= 30 or the tile's flag bit 0 is set.
				y -= 2;
				if (y <= baseY) {
					// The % index goes negative for a negative angle, so angle must not be
					// negative.
					x = (baseX + GameWorld.SWAY[angle % GameWorld.SWAY.length]);
					if (y <= baseY - 20 && (y <= 30 || (GameWorld.TILE_FLAGS
						[GameWorld.tileMap[(x/16) + (y/16) * GameWorld.mapWidth] & 255] & 1) == 1))
					{
						y = (baseY + Main.randomInt(75));
					}
					break;
				}
				doCollisions = false;
				break;
			case 16:
				// Limbs are 85 steps apart; masked by 63 that is 0, 21 and 42, about a third of
				// the 64-step circle each.
				sinA = sine(angle + 0) * 16;
				sinB = sine(angle + 85) * 16;
				sinC = sine(angle + 170) * 16;
				
				cosA = cosine(angle + 0) * 16;
				cosB = cosine(angle + 85) * 16;
				cosC = cosine(angle + 170) * 16;
				for (int i = 0; i < 4; i++) { // for each segment
					int size = i + 1;
					// the further from the base, the larger the offset
					limbX[i*3 + 0] = x + (sinA * size >> 5);
					limbY[i*3 + 0] = y + (cosA * size >> 5);
					
					limbX[i*3 + 1] = x + (sinB * size >> 5);
					limbY[i*3 + 1] = y + (cosB * size >> 5);
					
					limbX[i*3 + 2] = x + (sinC * size >> 5);
					limbY[i*3 + 2] = y + (cosC * size >> 5);
				}
				
				// check the outer limb segments against the player position
				dx = world.playerX + GameWorld.scrW_2 - x;
				dy = world.playerY + GameWorld.scrH_2 - y;
					
				// Only the outer segments (indices 9 to 11) are tested, within 84 px. A positive
				// dot product puts the player on the limb's side of the centre. (normalX, normalY)
				// is the limb vector turned 90°, and a projection on it of 1 to 13 after /64
				// counts as a hit. That hit pushes the player's velocity along the normal and
				// returns at once, skipping the hitbox test below and leaving touching unchanged.
				if (dx*dx + dy*dy < 84*84) {
					for (int i = 0; i < 3; i++) {
						if ((dx * (limbX[9 + i] - x) + dy * (limbY[9 + i] - y)) > 0) {
							int normalX = limbY[9 + i] - y;
							int normalY = -(limbX[9 + i] - x);
							int side = (dx * normalX + dy * normalY) / 64;
							if (side > 0 && side < 14) {
								int pushX = normalX / 4;
								int pushY = normalY / 4;
								
								pushX <<= 5;
								pushY <<= 5;
								
								// The push adds to the velocity only when both are positive; in
								// every other case it replaces the velocity.
								if (pushX > 0 && world.velX > 0) {
									world.velX += pushX;
								} else {
									world.velX = pushX;
								}
								
								if (pushY > 0 && world.velY > 0) {
									world.velY += pushY;
								} else {
									world.velY = pushY;
								}
								
								return damage;
							}
						}
					}
					return 0;
				}
				return 0;
			case 30:
				// In state 1, type 30 falls faster each update (riseSpeed grows by 3) until it
				// passes targetY. Otherwise it eases a tenth of the gap each step, so a gap of
				// 1000 moves 100, and turns within 4 px (4*32) of the target or near the top.
				if (state == 1) {
					fixedY += riseSpeed;
					riseSpeed += 3;
					frame = 0;
					if (fixedY > targetY) {
						beginJump();
					}
				} else {
					fixedY += (targetY - fixedY) / 10;
					frame = 1;
					if (fixedY < (targetY + 4 * 32) || y < 30) {
						beginJump();
					}
				}
				y = fixedY >> 5;
				break;
			case 24:
			case 29:
				switch (state) {
					default:
						break;
					case 1:
						if (animation[frame] == 1) {
							dx = world.playerX + GameWorld.scrW_2 - x;
							dy = world.playerY + GameWorld.scrH_2 - y;
							if (dx*dx + dy*dy < 10000) {
								// The spawn type's sign follows the walking direction; coordinates
								// here are in pixels, 16 px above the enemy.
								world.spawnObject((velocityX < 0) ? (short)-5 : (short)5, x + facingOffsets[facing], y - 16, 0, world.inkSprite);
							}
							state = 2;
						}
						break;
					case 0:
						x += velocityX;
						// On tile 31, type 24 plays turnFrames and shoots, flipping later in state
						// 2; type 29 flips at once. Type 29 also shoots at the centre of a tile 29
						// ((x & 15) == 8) without flipping.
						if (GameWorld.tileMap[(x/16) + (y/16) * GameWorld.mapWidth] == 31) {
							if (type == 24) {
								frame = 0;
								animation = Enemy.turnFrames;
								state = 1;
							}
							else {
								facing = (facing == 1) ? 0 : 1;
								velocityX = -velocityX;
							}
						}
						if (GameWorld.tileMap[(x/16) + (y/16) * GameWorld.mapWidth] == 29 && type == 29 && (x & 15) == 8) {
							frame = 0;
							animation = Enemy.turnFrames;
							state = 1;
						}
						break;
					case 2:
						// State 2 waits for the turn animation to wrap back to frame 0.
						if (frame == 0) {
							if (type == 24) {
								facing = (facing == 1) ? 0 : 1;
								velocityX = -velocityX;
							}
							frame = 0;
							animation = Enemy.idleFrames;
							state = 0;
						}
						break;
				}
				break;
		}
			
		if (doCollisions) {
			// hitBoxes[facing] holds left, top, right and bottom offsets from x, y.
			touching = GameWorld.overlaps(
				x + hitBoxes[facing][0],
				y + hitBoxes[facing][1],
				x + hitBoxes[facing][2],
				y + hitBoxes[facing][3]
			);
		} else {
			touching = false;
		}
		return (touching ? damage : 0);
	}
	
	// maps a vector to one of the 64 steps of the sine table
	public static final int directionCode(int dx, int dy) {
		int flip, absDx, absDy;
		int ratio = 0;

		flip = 0;
		absDx = 0;
		absDy = 0;

		// The quadrant is chosen from the signs, and the angle within it is worked from absolute
		// values.
		if (dx < 0) {
			if (dy < 0) {
				absDx = -dx;
				absDy = -dy;
				flip = 1;
			} else {
				absDx = -dx;
				absDy = dy;
				flip = 3;
			}
		} else if (dy < 0) {
			absDx = dx;
			absDy = -dy;
			flip = 2;
		} else {
			absDx = dx;
			absDy = dy;
			flip = 0;
		}

		if (absDx == 0)
			ratio = 14;
		else {
			// The result is about absDy*32/absDx. For dx = dy = 10 it gives 327680/320 = 1024,
			// then 1024 >> 5 = 32, which buckets to 6.
			ratio = (int) ((((((long) absDy << 5) << 5) << 5) / (absDx << 5)) >> 5);

			if (ratio > 32) {
				if (ratio > 77) {
					if (ratio > 160) {
						ratio = 14;
					} else
						ratio = 12;
				} else if (ratio > 48) {
					ratio = 10;
				} else
					ratio = 8;
			} else if (ratio > 13) {
				if (ratio > 21) {
					ratio = 6;
				} else
					ratio = 4;
			} else if (ratio > 6) {
				ratio = 2;
			} else
				ratio = 0;
		}

		// The flips mirror the quadrant result; flip 2 with ratio 0 yields 64, which callers that
		// mask with & 63 treat as 0.
		switch (flip) {
		case 1:
			ratio += 32;
			break;
		case 2:
			ratio = 64 - ratio;
			break;
		case 3:
			ratio = 32 - ratio;
			break;
		}

		return ratio;
	}
	
	// a quarter turn ahead in the 64-step sine table
	public static final int cosine(int angle) {
		return sineTable[(angle + 16) & 63];
	}
	
	public static final int sine(int angle) {
		return sineTable[angle & 63];
	}
	
	public final void moveBy(int dx, int dy, int velocity) {
		int direction;
		int stepX;
		
		direction = directionCode(dx, dy);
		
		// x uses the cosine slot (index + 16) and y the sine slot, scaled by velocity/32 in fixed
		// point.
		stepX = (velocity * sineTable[(direction + 16) & 63]) >> 5;
		fixedX += stepX;
		fixedY += (velocity * sineTable[direction & 63]) >> 5;
		x = fixedX >> 5;
		y = fixedY >> 5;
		
		// Facing is 0 only for a leftward step; zero counts as rightward.
		if (stepX < 0) {
			facing = 0;
		} else {
			facing = 1;
		}
	}
	
	public final void beginJump() {
		int startX = x / 16;
		int startY = y / 16;
		int offset = startX + startY * GameWorld.mapWidth;
		// State 1 scans toward smaller y and other states toward larger y, at most 13 tiles. The
		// scan stops at a tile with flag bit 0 set, or once the cell index is in the top row.
		int stride = (state == 1) ? -GameWorld.mapWidth : GameWorld.mapWidth;
		int cell = offset;
		for (int i = 13; i > 0; --i) {
			if (cell <= GameWorld.mapWidth)
				break;
			
			int flags = GameWorld.TILE_FLAGS[GameWorld.tileMap[cell] & 0xFF];
			
			if (1 == (flags & 1))
				break;
			
			cell += stride;
		}
		
		
		int endY = cell - stride;
		int depth = (state == 1) ? (offset - endY) : (endY - offset);
		// depth counts cells in steps of mapWidth, so a 5-tile gap gives at most 80 px, capped at
		// 200.
		int maxRand = Math.min(depth / GameWorld.mapWidth * 16, 200);
		
		maxRand = Main.randomInt(maxRand);
		
		if (state == 1) {
			// Shift binds looser than minus, so this is (y - maxRand) << 5, a fixed-point target.
			targetY = y - maxRand << 5;
			state = 0;
		} else {
			targetY = y + maxRand << 5;
			riseSpeed = 32;
			state = 1;
		}
	}
	
}
