import javax.microedition.lcdui.Graphics;

/**
 * A beam cast along one row or column of the board, from a start cell to the first piece or the
 * edge. It is resolved once, in the constructor, and does not follow later board changes.
 */
public final class Ray {
	public int direction;
	public int startRow;
	public int startCol;
	public int endRow;
	public int endCol;
		
	/**
	 * dir is 0 left, 1 up, 2 right or 3 down, as cast() walks them. A value outside 0..3 leaves
	 * the end on the start cell.
	 */
	public Ray(int row, int col, int dir) {
		direction = dir;
		startRow = row;
		startCol = col;
		cast();
	}
	
	// Walks from the start cell in the given direction until a piece or the board edge is reached.
	private void cast() {
		// The end begins at the start cell. If the start is already on the edge the loop never
		// runs, and the ray stays zero length, which draw() treats as nothing to paint.
		endRow = startRow;
		endCol = startCol;
		switch ( direction ) {
			case 0 : {
				// The start cell itself is never tested, so a piece standing there does not stop
				// its own beam.
				for ( int col = startCol - 1 ; col >= 0 ; --col ) {
					endCol = col;
					if ( Board.pieces[startRow][col] != null ) {
						break;
					}
				}
				break;
			}
			case 1 : {
				for ( int row = startRow - 1 ; row >= 0 ; --row ) {
					endRow = row;
					if ( Board.pieces[row][startCol] != null ) {
						break;
					}
				}
				break;
			}
			case 2 : {
				// The column bound 9 and the row bound 7 below fix the board at 10 columns by 8
				// rows. Changing the board size means changing these limits.
				for ( int col = startCol + 1 ; col <= 9 ; ++col ) {
					endCol = col;
					if ( Board.pieces[startRow][col] != null ) {
						break;
					}
				}
				break;
			}
			case 3 : {
				for ( int row = startRow + 1 ; row <= 7 ; ++row ) {
					endRow = row;
					if ( Board.pieces[row][startCol] != null ) {
						break;
					}
				}
				break;
			}
		}
		markHitPiece();
	}
	
	/**
	 * Only a piece at the end cell is marked. An empty end cell, and a ray that leaves the board
	 * at once, are left untouched. incoming and processed are indexed by the direction the beam was
	 * travelling, so one piece can hold separate flags for up to four incoming directions.
	 */
	private void markHitPiece() {
		if ( ( endRow != startRow || endCol != startCol ) && Board.pieces[endRow][endCol] != null ) {
			Board.pieces[endRow][endCol].lit = true;
			Board.pieces[endRow][endCol].incoming[direction] = true;
			Board.pieces[endRow][endCol].processed[direction] = true;
		}		
	}
	
	public final void draw(Graphics graphics) {
		// A zero-length ray has no beam and no impact, so drawImpact is skipped as well.
		if ( startRow == endRow && startCol == endCol ) {
			return;			
		}
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int startX = 0, endX = 0, startY = 0, endY = 0, x = 0, y = 0;
		// The beam stops short of a hit piece, or runs past the last empty cell.
		int bumperLength = 8;
		if ( Board.pieces[endRow][endCol] == null ) {
			bumperLength = -6;
		}
		switch ( direction ) {
			case 0 : {
				startX = Board.boardX + startCol * 20 - 8;
				endX = Board.boardX + endCol * 20 + bumperLength;
				y = Board.boardY + startRow * 20;
				// The beam is tiled in 10 px steps, and the last tile can overshoot the end point.
				// Clipping to the exact span hides the overshoot. For example, moving left from
				// column 5 to a piece at column 2 gives startX = boardX+92 and endX = boardX+48, a
				// 44 px strip covered by five tiles.
				graphics.setClip(endX,0,startX - endX,Assets.screenHeight);
				Board.beamSprite.play(86, 0, 0);
				// Tiles run from the far end back toward the start, so the clip cuts the overshoot
				// at the start side.
				for ( int pos = endX ; pos < startX ; pos += 10 ) {
					Board.beamSprite.draw(graphics, pos, y);
				}
				break;
			}
			case 1 : {
				startY = Board.boardY + startRow * 20 - 8;
				endY = Board.boardY + endRow * 20 + bumperLength;
				x = Board.boardX + startCol * 20;
				graphics.setClip(0,endY,Assets.screenWidth,startY - endY);
				Board.beamSprite.play(87, 0, 0);
				for ( int pos = endY ; pos < startY ; pos += 10 ) {
					Board.beamSprite.draw(graphics, x, pos);
				}
				break;
			}
			case 2 : {
				startX = Board.boardX + startCol * 20 + 8;
				endX = Board.boardX + endCol * 20 - bumperLength;
				y = Board.boardY + startRow * 20;
				graphics.setClip(startX,0,endX - startX,Assets.screenHeight);
				Board.beamSprite.play(86, 0, 0);
				for ( int pos = startX ; pos < endX ; pos += 10 ) {
					Board.beamSprite.draw(graphics, pos, y);
				}
				break;
			}
			case 3 : {
				startY = Board.boardY + startRow * 20 + 8;
				endY = Board.boardY + endRow * 20 - bumperLength;
				x = Board.boardX + startCol * 20;
				graphics.setClip(0,startY,Assets.screenWidth,endY - startY);
				Board.beamSprite.play(87, 0, 0);
				for ( int pos = startY ; pos < endY ; pos += 10 ) {
					Board.beamSprite.draw(graphics, x, pos);
				}
				break;
			}
		}
		// The caller's clip is restored before the impact is drawn, because the impact sits on the
		// end cell, outside the beam strip.
		graphics.setClip(clipX,clipY,clipWidth,clipHeight);
		drawImpact(graphics,direction);
	}
	
	/**
	 * There are two kinds of impact. Some pieces change their own sprite frame and return without
	 * painting anything here. The others choose an overlay frame on the shared Board.beamSprite,
	 * which is painted on the end cell at the bottom of this method.
	 */
	private void drawImpact(Graphics graphics, int dir) {
		if ( Board.pieces[endRow][endCol] == null ) {
			return;
		}
		int baseFrame = Board.pieces[endRow][endCol].sideOffset();
		// A piece's frames start at sideOffset(), and every per-piece frame below is relative to
		// that base.
		switch ( Board.pieces[endRow][endCol].kind ) {
			case 0 : {
				// The piece's own frame only changes during phase 5. In any other phase nothing is
				// drawn for this kind.
				if ( Board.phase != 5 ) {
					return;
				}
				switch ( dir ) {
					case 0 : {
						// The frame is set only when it differs from the current one. Calling this
						// on every repaint then does not restart the piece's animation, and
						// hitAnimating is raised once per change. The offset depends on direction:
						// left +1, up +3, right +2, down +4.
						if ( Board.pieces[endRow][endCol].sprite.currentAnimation != baseFrame + 1 ) {
							Board.pieces[endRow][endCol].sprite.play(baseFrame + 1,0,1);
							Board.pieces[endRow][endCol].hitAnimating = true;
						}
						return;
					}
					case 1 : {
						if ( Board.pieces[endRow][endCol].sprite.currentAnimation != baseFrame + 3 ) {
							Board.pieces[endRow][endCol].sprite.play(baseFrame + 3,0,1);
							Board.pieces[endRow][endCol].hitAnimating = true;
						}
						return;
					}
					case 2 : {
						if ( Board.pieces[endRow][endCol].sprite.currentAnimation != baseFrame + 2 ) {
							Board.pieces[endRow][endCol].sprite.play(baseFrame + 2,0,1);
							Board.pieces[endRow][endCol].hitAnimating = true;
						}
						return;
					}
					case 3 : {
						if ( Board.pieces[endRow][endCol].sprite.currentAnimation != baseFrame + 4 ) {
							Board.pieces[endRow][endCol].sprite.play(baseFrame + 4,0,1);
							Board.pieces[endRow][endCol].hitAnimating = true;
						}
						return;
					}
				}
				return;
			}
			case 1 : {
				switch ( dir ) {
					case 0 : {
						switch ( Board.pieces[endRow][endCol].facing ) {
							case 0 :
							case 2 : {
								Board.beamSprite.play(91, 0, 0); 
								break;
							}
							case 1 :
							case 3 : {
								Board.beamSprite.play(90, 0, 0);
								break;
							}
						}
						break;
					}
					case 1 : {
						switch ( Board.pieces[endRow][endCol].facing ) {
							case 0 :
							case 2 : {
								Board.beamSprite.play(91, 0, 0); 
								break;
							}
							case 1 :
							case 3 : {
								Board.beamSprite.play(88, 0, 0);
								break;
							}
						}
						break;
					}
					case 2 : {
						switch ( Board.pieces[endRow][endCol].facing ) {
							case 0 :
							case 2 : {
								Board.beamSprite.play(89, 0, 0); 
								break;
							}
							case 1 :
							case 3 : {
								Board.beamSprite.play(88, 0, 0);
								break;
							}
						}
						break;
					}
					case 3 : {
						switch ( Board.pieces[endRow][endCol].facing ) {
							case 0 :
							case 2 : {
								Board.beamSprite.play(89, 0, 0); 
								break;
							}
							case 1 :
							case 3 : {
								Board.beamSprite.play(89, 0, 0);
								Board.beamSprite.play(90, 0, 0); 
								break;
							}
						}
						break;
					}
				}
				break;
			}
			case 2 :
			case 6 : {
				if ( Board.phase != 5 ) {
					return;
				}
				switch ( dir ) {
					case 0 : {
						if ( Board.pieces[endRow][endCol].sprite.currentAnimation != baseFrame + 6 ) {
							Board.pieces[endRow][endCol].sprite.play(baseFrame + 6,0,1);
							Board.pieces[endRow][endCol].hitAnimating = true;
						}
						return;
					}
					case 1 : {
						if ( Board.pieces[endRow][endCol].sprite.currentAnimation != baseFrame + 8 ) {
							Board.pieces[endRow][endCol].sprite.play(baseFrame + 8,0,1);
							Board.pieces[endRow][endCol].hitAnimating = true;
						}
						return;
					}
					case 2 : {
						if ( Board.pieces[endRow][endCol].sprite.currentAnimation != baseFrame + 7 ) {
							Board.pieces[endRow][endCol].sprite.play(baseFrame + 7,0,1);
							Board.pieces[endRow][endCol].hitAnimating = true;
						}
						return;
					}
					case 3 : {
						if ( Board.pieces[endRow][endCol].sprite.currentAnimation != baseFrame + 9 ) {
							Board.pieces[endRow][endCol].sprite.play(baseFrame + 9,0,1);
							Board.pieces[endRow][endCol].hitAnimating = true;
						}
						return;
					}
				}
				return;
			}
			case 3 : {
				switch ( dir ) {
					case 0 : {
						// For kind 3, the facing decides between the two cases. Facings that
						// hitPiece accepts from this direction change the piece's own frame, only
						// in phase 5. The other facings get an overlay painted in any phase.
						switch ( Board.pieces[endRow][endCol].facing ) {
							case 0 : {
								if ( Board.phase != 5 ) {
									return;
								}
								if ( Board.pieces[endRow][endCol].sprite.currentAnimation != baseFrame + 23 ) {
									Board.pieces[endRow][endCol].sprite.play(baseFrame + 23,0,1);
									Board.pieces[endRow][endCol].hitAnimating = true;
								}
								return;
							}
							case 1 : {
								if ( Board.phase != 5 ) {
									return;
								}
								if ( Board.pieces[endRow][endCol].sprite.currentAnimation != baseFrame + 11 ) {
									Board.pieces[endRow][endCol].sprite.play(baseFrame + 11,0,1);
									Board.pieces[endRow][endCol].hitAnimating = true;
								}
								return;
							}
							case 2 : {
								Board.beamSprite.play(90, 0, 0);
								break;
							}
							case 3 : {
								Board.beamSprite.play(91, 0, 0);
								break;
							}
						}
						break;
					}
					case 1 : {
						switch ( Board.pieces[endRow][endCol].facing ) {
							case 0 : {
								Board.beamSprite.play(88, 0, 0);
								break;
							}
							case 1 : {
								if ( Board.phase != 5 ) {
									return;
								}
								if ( Board.pieces[endRow][endCol].sprite.currentAnimation != baseFrame + 12) {
									Board.pieces[endRow][endCol].sprite.play(baseFrame + 12,0,1);
									Board.pieces[endRow][endCol].hitAnimating = true;
								}
								return;
							}
							case 2 : {
								if ( Board.phase != 5 ) {
									return;
								}
								if ( Board.pieces[endRow][endCol].sprite.currentAnimation != baseFrame + 16 ) {
									Board.pieces[endRow][endCol].sprite.play(baseFrame + 16,0,1);
									Board.pieces[endRow][endCol].hitAnimating = true;
								}
								return;
							}
							case 3 : {
								Board.beamSprite.play(91, 0, 0);
								break;
							}
						}
						break;
					}
					case 2 : {
						switch ( Board.pieces[endRow][endCol].facing ) {
							case 0 : {
								Board.beamSprite.play(88, 0, 0);
								break;
							}
							case 1 : {
								Board.beamSprite.play(89, 0, 0);
								break;
							}
							case 2 : {
								if ( Board.phase != 5 ) {
									return;
								}
								if ( Board.pieces[endRow][endCol].sprite.currentAnimation != baseFrame + 15 ) {
									Board.pieces[endRow][endCol].sprite.play(baseFrame + 15,0,1);
									Board.pieces[endRow][endCol].hitAnimating = true;
								}
								return;
							}
							case 3 : {
								if ( Board.phase != 5 ) {
									return;
								}
								if ( Board.pieces[endRow][endCol].sprite.currentAnimation != baseFrame + 19 ) {
									Board.pieces[endRow][endCol].sprite.play(baseFrame + 19,0,1);
									Board.pieces[endRow][endCol].hitAnimating = true;
								}
								return;
							}
						}
						break;
					}
					case 3 : {
						switch ( Board.pieces[endRow][endCol].facing ) {
							case 0 : {
								if ( Board.phase != 5 ) {
									return;
								}
								if ( Board.pieces[endRow][endCol].sprite.currentAnimation != baseFrame + 24 ) {
									Board.pieces[endRow][endCol].sprite.play(baseFrame + 24,0,1);
									Board.pieces[endRow][endCol].hitAnimating = true;
								}
								return;
							}
							case 1 : {
								Board.beamSprite.play(89, 0, 0);
								break;
							}
							case 2 : {
								Board.beamSprite.play(90, 0, 0);
								break;
							}
							case 3 : {
								if ( Board.phase != 5 ) {
									return;
								}
								if ( Board.pieces[endRow][endCol].sprite.currentAnimation != baseFrame + 20 ) {
									Board.pieces[endRow][endCol].sprite.play(baseFrame + 20,0,1);
									Board.pieces[endRow][endCol].hitAnimating = true;
								}
								return;
							}
						}
						break;
					}
				}
				break;
			}
			case 5 : {
				switch ( dir ) {
					case 0 : {
						switch ( Board.pieces[endRow][endCol].facing ) {
							case 0 :
							case 2 : {
								Board.beamSprite.play(94, 0, 0); 
								break;
							}
							case 1 :
							case 3 : {
								Board.beamSprite.play(92, 0, 0);
								break;
							}
						}
						break;
					}
					case 1 : {
						switch ( Board.pieces[endRow][endCol].facing ) {
							case 0 :
							case 2 : {
								Board.beamSprite.play(93, 0, 0); 
								break;
							}
							case 1 :
							case 3 : {
								Board.beamSprite.play(95, 0, 0);
								break;
							}
						}
						break;
					}
					case 2 : {
						switch ( Board.pieces[endRow][endCol].facing ) {
							case 0 :
							case 2 : {
								Board.beamSprite.play(92, 0, 0); 
								break;
							}
							case 1 :
							case 3 : {
								Board.beamSprite.play(94, 0, 0);
								break;
							}
						}
						break;
					}
					case 3 : {
						switch ( Board.pieces[endRow][endCol].facing ) {
							case 0 :
							case 2 : {
								Board.beamSprite.play(95, 0, 0); 
								break;
							}
							case 1 :
							case 3 : {
								Board.beamSprite.play(93, 0, 0);
								break;
							}
						}
						break;
					}
				}
				break;
			}
		}
		Board.beamSprite.draw(graphics,Board.boardX + endCol * 20, Board.boardY + endRow * 20);
	}
	
	/**
	 * Returns the piece this ray hits, or null when the ray has no length, the end cell is empty or the
	 * piece does not take the hit from this side. Kinds 0, 2 and 6 are hit from any direction.
	 */
	public final Piece hitPiece() {
		if ( ( endRow == startRow && endCol == startCol ) || Board.pieces[endRow][endCol] == null ) {
			return null;
		}
		switch ( Board.pieces[endRow][endCol].kind ) {
			case 0 :
			case 2 :
			case 6 : {
				return Board.pieces[endRow][endCol];
			}
			case 3 : {
				// A kind 3 piece accepts a beam moving in direction d only when its facing is d or
				// (d + 1) mod 4. For example, a beam moving up (1) hits facings 1 and 2. Any other
				// kind returns null.
				switch ( direction ) {
					case 0 : {
						switch ( Board.pieces[endRow][endCol].facing ) {
							case 0 : 
							case 1 : {
								return Board.pieces[endRow][endCol];
							}
						}
						break;
					}
					case 1 : {
						switch ( Board.pieces[endRow][endCol].facing ) {
							case 1 : 
							case 2 : {
								return Board.pieces[endRow][endCol];
							}
						}
						break;
					}
					case 2 : {
						switch ( Board.pieces[endRow][endCol].facing ) {
							case 2 : 
							case 3 : {
								return Board.pieces[endRow][endCol];
							}
						}
						break;
					}
					case 3 : {
						switch ( Board.pieces[endRow][endCol].facing ) {
							case 0 : 
							case 3 : {
								return Board.pieces[endRow][endCol];
							}
						}
						break;
					}
				}
				break;
			}
		}
		return null;
	}
}
