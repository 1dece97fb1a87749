package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Cursor {

	public CakeGame GM;
	
	public int stage;
	
	public int posX;
	public int posY;
	
	public int phase;
	public int sPhase;
	
	public int frame;
	
	public int currentSpot;
	public int targetSpot;
	
	public int[] queue = new int[6];
	
	public int queueHead;

	public int type;
	
	public int pathIndex;
	
	public int speed;
	
	public long time;
	
	public int slotA;
	public int slotB;
	
	public boolean swap;
	
	public Sprite chara = new Sprite();
	
	
	public Sprite stickA = new Sprite();
	public Sprite stickB = new Sprite();
	
	public Sprite stickEffect = new Sprite();
	public int stickEffectY;
	public int stickEffectX;
	
	public Sprite hitUpEffect = new Sprite();
	public int hitUpEffectY;
	
	public Sprite hitSideEffect = new Sprite();
	public int hitSideEffectX;
	
	private final byte[][] spriteUD = {{ -9, -23 }, { 9, -23 }, { -5, -18 }, { 6, -28 }};
	private final byte[][] spriteRL = {{ 9, -23 }, { -9, -23 }, { -6, -28 }, { 5, -18 }};
	private final byte[][] spriteVS = {{ 0, -25 }, { 0, -25 }, { -10, -25 }, { 10, -25 }};

	public final static short[] lowerPositionX = {45, 120,195};
	
	// waypoint coordinates used by the movement paths
	public final static short[][] positions = {
		
			{ 82,  283}, { 157, 283}, { 82, 203}, { 82, 223}, { 119, 223}, {157, 223},
			{  0,  0  }, { 119, 203}, { 119, 159}, { 197, 159}, { 82, 143}, { 119, 143}, {157, 143}, { 197, 143},
			{ 82, 129}, { 157, 129}, { -30, 223}, { 82, 159}, {  0,  0  }, { 10, 223}, { 10, 255}, 
			{10, 311}, { 82, 255}, { 82, 311}, {157, 255}, {157, 311}
	
	};
	
	// waypoint paths indexed by (from spot * 10 + to spot); { -1 } marks no movement
	public final static byte[][] paths = {
		
			{ -1 }, { -1 }, { 10, 12, 15 }, { 2 }, { 2, 7}, { 17, 9 }, { 0 }, { 0 }, { 3, 5, 1 },
			{ -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 },
			{ 12, 10, 14 }, { -1 }, { -1 }, { 12, 10, 2 }, { 12, 11, 7 }, { 12, 13, 9 }, { 12, 10, 0 }, { 12, 10, 0 }, { 12, 11, 4, 5, 1 },
			{ -1 }, { 14 }, { 14 }, { 10, 12, 15 }, { -1 }, { 7}, { 17, 9 }, { 0 }, { 0 }, { 3, 5, 1 },
			{ -1 }, { 2, 14 }, { 2, 14 }, { 11, 12, 15 }, { 2 }, { -1 },  { 8, 9 }, { 2, 0 }, { 2, 0 }, { 4, 5, 1 },
			{ -1 }, { 13, 10, 14 }, { 13, 10, 14 }, { 13, 12, 15 }, { 17, 2 }, { 8, 7 }, { -1 }, { 17, 0 }, { 17, 0 }, { 8, 4, 5, 1 },
			{ -1 }, { 14 }, { 14 }, { 10, 12, 15 }, { 2 }, { 2, 7}, { 17, 9 }, { -1 }, { -1 }, { 3, 5, 1 },
			{ -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 },
			{ 5, 3, 14 }, { 5, 3, 14 }, { 5, 4, 11, 12, 15 }, { 5, 3, 2 }, { 5, 4, 7}, { 5, 4, 8, 9 }, { 5, 3, 0 },
			{ -1 }, { -1 }
			
	};
	
	
	/**
	 * Holds the game reference used for images, scoring, the tables and the shared turn slot;
	 * it is not null-checked anywhere below.
	 */
	public Cursor(CakeGame GM) {
		
		this.GM = GM;
		
	}
	
	public final void setStage(int stage) {
		
		switch(this.stage = stage) {
			
			case 0: chara.setAnimation(49, GM.heroImageA, true); break;
			case 1: chara.setAnimation(41, GM.heroImageB, true); break;
	
		}
		
		posX = positions[7][0];
		posY = positions[7][1];
		
		// The queue is emptied by filling it with -1, since any negative entry counts as a free
		// place in queueMove and update.
		currentSpot = targetSpot = 4; for(int i = 6; --i >= 0; ) queue[i] = -1; queueHead = type = pathIndex = slotA = slotB = 0;
		
		swap = true;
		
		stickA.hide = stickB.hide = true;
		
		// All three effects start hidden, so paintEffects draws nothing until a check routine
		// clears a hide flag.
		stickEffect.setAnimation(72, GM.moneyLabelImage, false); stickEffect.setFrame(7); stickEffect.hide = true;
		hitUpEffect.setAnimation(72, GM.moneyLabelImage, false); hitUpEffect.setFrame(6); hitUpEffect.hide = true;
		hitSideEffect.setAnimation(72, GM.moneyLabelImage, false); hitSideEffect.setFrame(6); hitSideEffect.hide = true;
	
		slotA = slotB = 0;
		
		setPhase(0);
		
	}
	
	public final void release() {
		
		chara.reset();
		
		stickA.reset(); stickB.reset();
		
		stickEffect.reset(); hitUpEffect.reset(); hitSideEffect.reset();
	
	}
	
	private void setPhase(int phase) {
		
		this.phase = phase; sPhase = 0;
		
	}
	
	/**
	 * Writes into the first free place at or after queueHead, wrapping once around the six places.
	 * When all six are taken, the value is dropped without any signal.
	 */
	public final void queueMove(int value) {
		
		for(int i = 0, j = queueHead; i < 6; ++i, ++j) {
			
			if(j >= queue.length) j = 0;
			
			if(queue[j] < 0) {
				
				queue[j] = value;
				
				break;
				
			}
			
		}
		
	}
	
	private void assignSpot(int spot) {
		
		// The path row is currentSpot * 10 + spot. For example, going from spot 4 to spot 6 uses
		// paths[46], which is { 2, 0 }.
		type = currentSpot;
		
		// spots 1 and 7 map to different path rows depending on the current side
		switch(currentSpot) {
			
			// Spots 1 and 7 each have two standing places. The x coordinate picks which place's row
			// to use, so a cursor at x 82 on spot 7 uses rows 60 to 68.
			case 1: type = (posX == positions[14][0]) ? 0 : 2; break;
			case 7: type = (posX == positions[0][0]) ? 6 : 8; break;
			
		}
		
		targetSpot = spot; type = type * 10 + targetSpot; setPhase(1);
		
	}
	
	private boolean checkSlots() {
		
		if(slotA != 0 || slotB != 0) return true;
		
		return false;
		
	}
	
	private void checkMarkers() {
		
		switch(this.targetSpot) {
			
			case 0: markerGC(GM.firstStation, 3, 6); break;
			case 1: markerGC(GM.secondStation, 2, 5); break;
			case 2: markerGC(GM.thirdStation, 1, 4); break;
			
			case 3: stickRun(); break;
			
			case 5: stickCheck(); break;
			
			case 6: case 7: case 8: stickCheckA(GM.formations[this.targetSpot - 6]); break;
			
		}
		
	}
	
	/**
	 * Marker state 1 is only advanced to 2. States 3 and 4 put a stick of slotIndexA or slotIndexB
	 * in hand, and release the marker with setState(1) only when a hand was free.
	 */
	private void markerGC(Marker marker, int slotIndexA, int slotIndexB) {
		
		switch(marker.state) {
			
			case 1: marker.setState(2); break;
			
			case 3: if(setStickSlot(slotIndexA)) marker.setState(1); break;
			
			case 4: if(setStickSlot(slotIndexB)) marker.setState(1); break;
			
		}
		
	}
	
	/**
	 * swap decides which hand gives up a stick first when GM.turnSlot is empty. A later pickup of
	 * the turned stick flips swap, so the two hands take turns.
	 */
	private void stickRun() {
		
		if(swap) {
			
			if(GM.turnSlot == 0) {
				
				switch(slotA) {
				
				case 1: case 2: case 3: GM.turnSlot = slotA; stickRemoveA(); break;
				
				default: switch(slotB) { case 1: case 2: case 3: GM.turnSlot = slotB; stickRemoveB(); break; } break;
					
				}
				
			} else {
				
				if(setStickSlot(GM.turnSlot)) {
					
					GM.turnSlot = 0; swap = !swap;
					
				}
				
			}
			
		} else {
			
			if(GM.turnSlot == 0) {
				
				switch(slotB) {
				
				case 1: case 2: case 3: GM.turnSlot = slotB; stickRemoveB(); break;
			
				default: switch(slotA) { case 1: case 2: case 3: GM.turnSlot = slotA; stickRemoveA(); break; } break;
					
				}
				
			} else {
				
				if(setStickSlot(GM.turnSlot)) {
					
					GM.turnSlot = 0; swap = !swap;
					
				}
				
			}
			
		}

	}
	
	private void stickCheck() {
		
		boolean run = false;
		
		switch(slotA) {
			
			default: break;
			
			// Sticks 1 to 3 fall through to the penalty only when the cursor arrived from this
			// same spot. Sticks 4 to 6 always cost 15 points, and stick 7 counts as correct.
			case 1: case 2: case 3: if(this.currentSpot != this.targetSpot) break;
			
			case 4: case 5: case 6:
				
					hitUpEffectY = 0; hitUpEffect.hide = false;
					
					GM.addMoney(-15); GM.penaltyCount += 1;
					
					stickRemoveA(); run = true; break;
			
			case 7: GM.servedCount += 1; stickRemoveA(); run = true; break;
			
		}
		
		switch(slotB) {
		
			case 1: case 2: case 3: if(this.currentSpot != this.targetSpot) break;
		
			case 4: case 5: case 6:
				
					hitSideEffectX = 0; hitSideEffect.hide = false;
					
					GM.addMoney(-15); GM.penaltyCount += 1;
					
					stickRemoveB(); run = true; break;
		
			case 7: GM.servedCount += 1; stickRemoveB(); run = true; break;
		
		}
		
		// showHint runs once, even when both hands were cleared in the same call.
		if(run) GM.showHint();
		
	}
	
	private void stickCheckA(Formation table) {
		
		if(table.armed) {
			
			int collected = 0;
			
			for(int i = 0; i < table.slotStates.length; ++i) {
			
				if(table.member[i] != null){
				
					switch(table.member[i].state) {
					
					case 4: table.member[i].setState(5); ++collected; break;
					
					case 6: if(slotA == table.member[i].selector) {
						
						// When both members sit in the same slot, the second member is served
						// first if its health is lower, so only one member is changed for each stick
						// removed.
						if(i == 0 && table.member[1] != null && table.member[1].state == 6 && slotA == table.member[1].selector && table.member[1].health < table.member[0].health) {
							
							table.member[1].setState(7);
							
						} else {
							
							table.member[i].setState(7);
							
						}
													
						stickRemoveA(); ++collected; 
						
					} else if(slotB == table.member[i].selector) {
							
						if(i == 0 && table.member[1] != null && table.member[1].state == 6 && slotB == table.member[1].selector && table.member[1].health < table.member[0].health) {
							
							table.member[1].setState(7);
							
						} else {
										
							table.member[i].setState(7);
							
						}
													
						stickRemoveB(); ++collected; 
						
					} break;
					
					case 8: table.member[i].setState(10); ++collected; break;
					
					}
					
				}	else if(table.slotStates[i] == 3) { if(setStickSlot(7)) table.slotStates[i] = 1; }
				
			}
		
			// The bonus needs at least two members collected in one arrival. A single collection
			// earns nothing.
			if(1 < collected) {
				
				stickEffectY = 0; stickEffectX = targetSpot - 6; stickEffect.hide = false;
				
				GM.addMoney(10);
				
			}
			
		}
		
	}
	
	/**
	 * Fills hand A before hand B, and returns false without changing anything when both hands
	 * already hold a stick.
	 */
	private boolean setStickSlot(int slot) {
		
		if(slotA == 0)  {
			
			slotA = slot; setStickType(slotA, stickA); return true;
			
		} else if(slotB == 0) {
			
			slotB = slot; setStickType(slotB, stickB); return true;
			
		} else {
			
			return false;
			
		}
		
	}
	
	private void setStickType(final int slot, Sprite stick) {

		switch(slot) {
			
			case 1: stick.setAnimation(65, GM.cakeImage1, false); break;
		
			case 2: stick.setAnimation(66, GM.cakeImage2, false); break;
			
			case 3: stick.setAnimation(67, GM.cakeImage3, false); break;
			
			case 4: stick.setAnimation(62, GM.burntCakeImages[0], true); break;
			case 5: stick.setAnimation(63, GM.burntCakeImages[1], true); break;
			case 6: stick.setAnimation(64, GM.burntCakeImages[2], true); break;
			
			case 7: stick.setAnimation(68, GM.dishesImage, false); break;
			
		}
		
	}
	
	private void stickRemoveA() { slotA = 0; stickA.hide = true; }
	
	private void stickRemoveB() { slotB = 0; stickB.hide = true; }
	
	private void updateSpriteFrame() {
		
		// The animation id is 40 + frame, plus 4 when a stick is held, plus 8 per stage. For
		// example, stage 1 carrying a stick facing frame 2 gives 54.
		int id = frame + ((checkSlots())? 40 + 4 : 40) + stage * 8;
		
		if(chara.animeNumber != id) chara.setAnimation(id, true);
		
	}
	
	private void spriteMove() {
		
		// A path of { -1 } or a finished path ends the move. Arrival then runs the spot's marker
		// check before currentSpot is updated, because stickCheck compares currentSpot with targetSpot.
		if(paths[type].length != pathIndex && paths[type][0] != -1) {
			
			short x = positions[paths[type][pathIndex]][0];
			short y = positions[paths[type][pathIndex]][1];
		
			// The cursor moves along x first and then along y, clamped so it never overshoots a
			// waypoint. At speed 6, a 37-pixel step takes 7 ticks.
			if(posX < x) { frame = 3; updateSpriteFrame(); posX += speed; if(x < posX) posX = x; }
			else if(x < posX) { frame = 2; updateSpriteFrame(); posX -= speed; if(posX < x) posX = x; }
			
			if(posX == x) {
			
				if(posY < y) { frame = 1; updateSpriteFrame(); posY += speed; if(y < posY) posY = y; }
				else if(y < posY) { frame = 0; updateSpriteFrame(); posY -= speed; if(posY < y) posY = y; }
				
				if(posY == y) { pathIndex += 1; }
			
			}
		
		} else { setPhase(0); checkMarkers(); pathIndex = 0; currentSpot = targetSpot; }
		
	}
	
	public final void update() {
		
		// Movement speed doubles while the second cheat is on.
		speed = (GM.secondCheatOn)? 12 : 6;
		
		switch(phase) {
			
			case 0:
				
				// Only one queued spot is taken per tick, and only while the cursor is idle in
				// phase 0.
				if(0 <= queue[queueHead]) { assignSpot(queue[queueHead]); queue[queueHead] = -1; if(++queueHead >= queue.length) queueHead = 0; }
			
			break;
			
			case 1:
				
				// The cursor takes at most one movement step per 50 time units, whatever the tick
				// rate.
				if(CakeGame.nowMillis - time >= 50) { spriteMove(); time = CakeGame.nowMillis; }
			
			break;
		
		}

	}
	
	/**
	 * Draw order gives depth. For facings 0 and 1, sticks are drawn before or after the character,
	 * and for the side facings one stick is drawn behind the character and one in front. With one
	 * stick or none, both share the spriteVS offset.
	 */
	private void paintStick(Graphics g, boolean flip) {
		
		switch(frame) {
			
			case 0: if(slotA == 0 || slotB == 0) {
				
				stickA.draw(g, posX + spriteVS[frame][0], posY + spriteVS[frame][1], true); stickB.draw(g, posX + spriteVS[frame][0], posY + spriteVS[frame][1], true);
				
				chara.draw(g, posX, posY, flip);
				
			} else {
				
				stickA.draw(g, posX + spriteUD[frame][0], posY + spriteUD[frame][1], true); stickB.draw(g, posX + spriteRL[frame][0], posY + spriteRL[frame][1], true);
					
				chara.draw(g, posX, posY, flip);
				
			}
			
			break;
		
			case 1: if(slotA == 0 || slotB == 0) { 
				
				chara.draw(g, posX, posY, flip);
			
				stickA.draw(g, posX + spriteVS[frame][0], posY + spriteVS[frame][1], true); stickB.draw(g, posX + spriteVS[frame][0], posY + spriteVS[frame][1], true);
				
			} else {
				
				chara.draw(g, posX, posY, flip);
				
				stickA.draw(g, posX + spriteUD[frame][0], posY + spriteUD[frame][1], true); stickB.draw(g, posX + spriteRL[frame][0], posY + spriteRL[frame][1], true);
					
			}
			
			break;
			
			case 2: if(slotA == 0 || slotB == 0) {
			
				chara.draw(g, posX, posY, flip);
			
				stickB.draw(g, posX + spriteVS[frame][0], posY + spriteVS[frame][1], true);
			
				stickA.draw(g, posX + spriteVS[frame][0], posY + spriteVS[frame][1], true);
				
			} else {
				
				stickB.draw(g, posX + spriteRL[frame][0], posY + spriteRL[frame][1], true); chara.draw(g, posX, posY, flip);
				
				stickA.draw(g, posX + spriteUD[frame][0], posY + spriteUD[frame][1], true);
				
			}
			
			break;
			
			case 3: if(slotA == 0 || slotB == 0) {
				
				chara.draw(g, posX, posY, flip);
				
				stickA.draw(g, posX + spriteVS[frame][0], posY + spriteVS[frame][1], true);
			
				stickB.draw(g, posX + spriteVS[frame][0], posY + spriteVS[frame][1], true);
				
			} else {
				
				stickA.draw(g, posX + spriteUD[frame][0], posY + spriteUD[frame][1], true); 
					
				chara.draw(g, posX, posY, flip);
				
				stickB.draw(g, posX + spriteRL[frame][0], posY + spriteRL[frame][1], true);
				
			}
			
			break;
			
		}
		
	}
	
	public final void paintEffects(Graphics g) {
		
		if(!stickEffect.hide) { 
			
			// Each effect rises one pixel per paint call and hides itself after 25 calls.
			stickEffect.draw(g, lowerPositionX[stickEffectX], 243 - stickEffectY, false); 
			
			if(++stickEffectY >= 25) stickEffect.hide = true; 
		
		} if(!hitUpEffect.hide) {
			
			hitUpEffect.draw(g, 226, 145 - hitUpEffectY, false); 
			
			if(++hitUpEffectY >= 25) hitUpEffect.hide = true;
			
		} if(!hitSideEffect.hide) {
		
			hitSideEffect.draw(g, 226, 135 - hitSideEffectX, false); 
			
			if(++hitSideEffectX >= 25) hitSideEffect.hide = true;
		
		}
		
	}
	
	public final void paint(Graphics g) {
		
		switch(phase) {
			
			case 0: switch(sPhase) {
		
				case 0: switch(currentSpot) {
			
					// When idle, the character faces a direction chosen by its spot, and for
					// spots 1 and 7 by its place as well. This is set once when sPhase is 0, and
					// then the code falls through to drawing.
					case 0: case 6: frame = 2; updateSpriteFrame(); break;
			
					case 1: if(posX == positions[14][0]) { frame = 3; updateSpriteFrame(); } else { frame = 2; updateSpriteFrame(); } break;
			
					case 2: case 5: case 8: frame = 3; updateSpriteFrame(); break;
			
					case 3: frame = 2; updateSpriteFrame(); break;
			
					case 4: frame = 1; updateSpriteFrame(); break;
			
					case 7: if(posX == positions[0][0]) { frame = 3; updateSpriteFrame(); } else { frame = 2; updateSpriteFrame(); } break;
			
					}
			
					chara.setFrame(1); sPhase += 1;
		
				case 1: paintStick(g, false); break;
		
			  } break;
			  
			case 1: paintStick(g, true); break;

		}

	}
	
}
