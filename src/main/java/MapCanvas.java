import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapCanvas extends Canvas implements CommandListener {

	MobileMap map;
	
	/** Текущата широчина и височина на платното. */
	int width, height;

	/** Размер на мащаба, при който картата цяла се побира на екрана. */
	int fitZoom;
	
	/** Мащаб за всяко ниво на детайлност. */
	int[] zoomLevels;
	
	/** Мащаб, от който започва изобразяването на надписи. */
	int labelZoom;
		
	int level; 							// текущото ниво на детайлност
	int selectedStreet = -1;			// улицата, избрана от списъка

	Timer timer;								// таймер за повтаряне на задържан клавиш
	TimerTask repeatTask;
	
	short frame;						// брой изобразени кадри

	Image buffer;
	int cachedViewX, cachedViewY, cachedZoom;
	int cachedSelectedStreet;
	RouteInfo cachedRoute;
	int viewX, viewY; 					// лява горна точка на изгледа и 
	int viewSize; 						// размер на страна  (в мащаб от 1:0x10000)
	int cursorX, cursorY;
	int zoom; 							// мащаб
	
	byte[] occupancy;
	int rowCount, rowStride;
	
	TreeNode startPoint, endPoint;
	RouteInfo route;
	
	// 0 - нищо, 1 - начало на маршрут, 2 - край на маршрут
	int pickMode;
	
	Font font;
	int lineHeight, charWidth;
	int margin;

	MapCanvas(MobileMap mobileMap) {
		setFullScreenMode(true);

		map = mobileMap;
		timer = new Timer();

		width = getWidth();
		height = getHeight();
		// The zoom at which 65536 map units fill the shorter screen side. Map-to-pixel is (coord -
		// view) * zoom >> 16.
		fitZoom = width < height ? width : height;

		// мащаб за всяко ниво на детайлност според натрупания брой елементи
		zoomLevels = new int[mobileMap.levelCount];

		int elementCount = mobileMap.levelSizes[0];
		int levelIndex = 1;
		for (int l = 1; l < zoomLevels.length; ++l) {
			elementCount += mobileMap.levelSizes[l];

			// Grows the factor until its square reaches one twentieth of the cumulative element
			// count. 2000 elements give 100, so the factor is 10 and the level shows from 10 *
			// fitZoom. zoomLevels[0] stays 0.
			while (levelIndex * levelIndex < elementCount / 20) {
				++levelIndex;
			}
			zoomLevels[l] = levelIndex * fitZoom;
		}

		// мащаб, от който се изобразяват надписите
		if (mobileMap.levelCount == 1) {
			while (levelIndex * levelIndex < elementCount / 20) {
				++levelIndex;
			}
			labelZoom = levelIndex * fitZoom / 2;

		} else {
			labelZoom = zoomLevels[1];
		}

		// генериране на шрифта
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Labels are packed at 70% of the font height.
		lineHeight = font.getHeight() * 7 / 10;
		charWidth = font.charWidth(' ');
		margin = 0;

		resetView();
		setCommandListener(this);
		addCommand(MobileMap.searchCommand);
		addCommand(MobileMap.indexCommand);
		addCommand(MobileMap.zoomInCommand);
		addCommand(MobileMap.zoomOutCommand);
		if (mobileMap.nodes.length != 0) {
			addCommand(MobileMap.routeStartCommand);
			addCommand(MobileMap.routeEndCommand);
			addCommand(MobileMap.fastestRouteCommand);
			addCommand(MobileMap.shortestRouteCommand);
		}
		addCommand(MobileMap.overviewCommand);
		addCommand(MobileMap.helpCommand);		
		addCommand(MobileMap.exitCommand);

		Display.getDisplay(mobileMap).setCurrent(this);
	}

	// realizacii
	
	protected final void paint(Graphics visibleGraph) {
		width = getWidth();
		height = getHeight();
		
		// проверка дали мащабът, изгледът, маршрутът и избраната улица не са се променили
		if (buffer == null || cachedViewX != viewX || cachedViewY != viewY || cachedZoom != zoom
				|| cachedRoute != route || cachedSelectedStreet != selectedStreet) {

			if (buffer == null) {
				buffer = Image.createImage(width, height);
			}
			
			if (occupancy == null) {
				// Bitmap of 8x8-pixel cells, with one bit per cell and one byte per 64 pixels. The
				// extra byte column and row take the half-character overhang at the right and
				// bottom edges. Width 240 gives (240 + 63) / 64 + 1 = 5 bytes per row.
				rowStride = (width + 64 - 1) / 64 + 1;
				rowCount = (height + 8 - 1) / 8 + 1;
				occupancy = new byte[rowStride * rowCount];
			} else {
				for (int i = 0; i < occupancy.length; ++i)
					occupancy[i] = 0;
			}

			cachedViewX = viewX;
			cachedViewY = viewY;
			cachedZoom = zoom;
			cachedRoute = route;
			cachedSelectedStreet = selectedStreet;
			
			Graphics g = buffer.getGraphics();
			g.setColor(0xc0c0c0);
			g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
			g.setFont(font);

			// The map spans 0..65535 per axis and is split into an 8x8 grid of 8192-unit cells.
			// The min keeps the last index at 7.
			int gridX1 = viewX >>> 13;
			int gridX2 = Math.min(65535, viewX + (width << 16) / zoom) >>> 13;
			int gridY1 = viewY >>> 13;
			int gridY2 = Math.min(65535, viewY + (height << 16) / zoom) >>> 13;
			
			++frame;
			for (int gridX = gridX1; gridX <= gridX2; ++gridX)
				for (int gridY = gridY1; gridY <= gridY2; ++gridY) {
					drawStreet(gridX, gridY, g, false);
				}
			
			if (zoom >= labelZoom) {
				// The label pass gets its own frame number, so drawnFrame values from the stroke
				// pass read as frame - 1.
				++frame;
				for (int gridX = gridX1; gridX <= gridX2; ++gridX)
					for (int gridY = gridY1; gridY <= gridY2; ++gridY) {
						drawStreet(gridX, gridY, g, true);
					}
			}
		}
			
		// крайно копиране 
		visibleGraph.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

		visibleGraph.setColor(0xffff);
		visibleGraph.drawLine(cursorX - 4, cursorY, cursorX + 4, cursorY);
		visibleGraph.drawLine(cursorX, cursorY - 4, cursorX, cursorY + 4);
		if (pickMode == 1 || pickMode == 2) {
			visibleGraph.drawArc(cursorX - 4, cursorY - 4, 8, 8, 0, 360);
		}
		
		// изобразяване на началото на маршрута
		if (startPoint != null) {
			// The flag marks the node only when it lies inside the view. The start flag points
			// left and the end flag right.
			int startX = startPoint.x & 0xffff;
			int startY = startPoint.y & 0xffff;
			
			if (startX >= viewX && startX < viewX + (width << 16) / zoom
				&& startY >= viewY && startY < viewY + (height << 16) / zoom) {
				startX = ((startX - viewX) * zoom) >> 16;
				startY = ((startY - viewY) * zoom) >> 16;
				
				visibleGraph.setColor(0xff80);
				visibleGraph.drawLine(startX, startY, startX, startY - 10);
				visibleGraph.drawLine(startX, startY - 10, startX - 5, startY - 7);
				visibleGraph.drawLine(startX - 5, startY - 7, startX, startY - 5);
			}
		}
		
		// изобразяване на края на маршрута
		if (endPoint != null) {
			int endX = endPoint.x & 0xffff;
			int endY = endPoint.y & 0xffff;
			
			if (endX >= viewX && endX < viewX + (width << 16) / zoom
				&& endY >= viewY && endY < viewY + (height << 16) / zoom) {
				endX = ((endX - viewX) * zoom) >> 16;
				endY = ((endY - viewY) * zoom) >> 16;
				
				visibleGraph.setColor(0xff80);
				visibleGraph.drawLine(endX, endY, endX, endY - 10);
				visibleGraph.drawLine(endX, endY - 10, endX + 5, endY - 7);
				visibleGraph.drawLine(endX + 5, endY - 7, endX, endY - 5);
			}
		}
	}

	final static private int streetColor(final Place place) {
		switch (place.categoryId) {
			case 24: return 0xff00;
			case 25: return 0x00ff;
			case 26: return 0x804000;
			
			default: return 0xc0c0c0;
		}
	}
	
	final private boolean isOccupied(final int x, final int y) {
		// Tests a box of charWidth by lineHeight centred on (x, y), clipped at 0 on the left and
		// top. The point must stay within the canvas plus that overhang.
		final int x1 = (x > charWidth / 2 ? x - charWidth / 2 : 0) >> 3;
		final int x2 = (x + charWidth / 2) >> 3;
		final int y1 = (y > lineHeight / 2 ? y - lineHeight / 2 : 0) >> 3;
		final int y2 = (y + lineHeight / 2) >> 3;
		
		for (int yy = y1; yy <= y2; ++yy)
			for (int xx = x1; xx <= x2; ++xx) {
				if ((occupancy[yy * rowStride + (xx >> 3)] & (1 << (xx & 0x7))) != 0) {
					return true;
				}
			}
			
		return false;
	}
	
	final private void markOccupied(final int x, final int y) {
		final int x1 = (x > charWidth / 2 ? x - charWidth / 2 : 0) >> 3;
		final int x2 = (x + charWidth / 2) >> 3;
		final int y1 = (y > lineHeight / 2 ? y - lineHeight / 2 : 0) >> 3;
		final int y2 = (y + lineHeight / 2) >> 3;

		for (int yy = y1; yy <= y2; ++yy)
			for (int xx = x1; xx <= x2; ++xx) {
				occupancy[yy * rowStride + (xx >> 3)] |= 1 << (xx & 0x7);
			}
	}
	
	/**
	 * Draws one grid cell's segments in one of two passes: strokes when isLabel is false, names
	 * when true. A segment listed in several cells is drawn once per pass, because its drawnFrame
	 * is set to the current frame.
	 */
	private void drawStreet(final int gridX, final int gridY, final Graphics g, final boolean isLabel) {
		RouteSegment[] segments = map.segmentGrid[gridX][gridY];
 
		segment_loop: for (int i = 0; i < segments.length; ++i) {
			RouteSegment s = segments[i];
			int index = 0;

			// Each cell's list must be sorted by ascending level. The first segment above the
			// current level ends the whole cell.
			if (s.level > level) {
				break;
			}

			if (s.drawnFrame == frame) {
				continue;
			}
			s.drawnFrame = frame;

			Place place = map.places[s.placeIndex];

			// текуща и най-голяма дължина на непрекъснатия видим участък в пиксели
			int strWidth = 0, strLength = 0, bestLength = 0, bestIndex = 0;
			final String name = place.name;

			final int nameLength = name.length();
			final int nameHalfWidth = font.stringWidth(name) >> 1;

			if (isLabel) {
				// надписът се изписва само върху сегмента на обекта с най-дълъг видим участък

				if (s.longestRun > nameHalfWidth) {
					for (int k = 0; k < place.segments.length; k++) {
						// During the label pass, drawnFrame == frame - 1 means the segment was
						// stroked this paint but not yet labelled. A sibling with a longer visible
						// run wins. Otherwise every segment of the place is stamped, so the name
						// appears at most once.
						if (place.segments[k].drawnFrame == frame - 1 && place.segments[k].longestRun > s.longestRun) {
							continue segment_loop;
						} else {
							place.segments[k].drawnFrame = frame;
						}
					}
					// longestRun and its start come from the stroke pass. Labelling starts at the
					// vertex where the longest visible run began, read unsigned, so up to 255.
					index = s.longestRunStart & 0xff;
				} else if (s.xs.length != 1) {
					continue;
				}
			}

			// посока на текста
			int direction = +1, increment = 1;
			int charIndex = 0;
			short xs[] = s.xs, ys[] = s.ys;

			int prevX = (((xs[index] & 0xffff) - viewX) * zoom) >> 16;
			int prevY = (((ys[index] & 0xffff) - viewY) * zoom) >> 16;
			int str_x = -1, str_y = -1;

			if (xs.length == 1) {
				// изобразяване на точков обект

				g.setColor(0xff0000);
				if (prevX >= 0 && prevX < width && prevY >= 0 && prevY < height) {
					if (zoom < labelZoom) {
						// само точка без надпис
						g.drawLine(prevX, prevY, prevX, prevY);

					} else if (isLabel) {
						// надпис на обекта
						int sibling;

						for (sibling = place.segments.length; --sibling >= 0;) {
							if (place.segments[sibling] != s && place.segments[sibling].drawnFrame == frame) {
								break;
							}
						}

						Image img = map.images[place.categoryId];
						if (img != null) {
							g.drawImage(img, prevX, prevY, Graphics.VCENTER | Graphics.HCENTER);
						} else {
							if (level == map.levelCount - 1) {
								// пълен надпис, ако друг сегмент на обекта още не е изобразен
								if (sibling < 0) {
									g.drawString(name, prevX, prevY, Graphics.BASELINE | Graphics.LEFT);
								} else {
									g.drawChar(name.charAt(0), prevX, prevY, Graphics.BASELINE | Graphics.LEFT);
								}

							} else {
								// само първата буква на обекта
								if (sibling < 0) {
									g.drawChar(name.charAt(0), prevX, prevY, Graphics.BASELINE | Graphics.LEFT);
								}
							}
						}
					}
				}

			} else if (place.categoryId >= 24 && place.categoryId <= 26) {
				// изобразяване на полигонен обект

				if (!isLabel) {
					// Crossings are kept sorted by insertion. The spans between pairs, 0–1, 2–3
					// and so on, are filled.
					int x[] = new int[64]; // пресечни точки на реда, подредени по x
					int count, lo, hi, middle;

					g.setColor(streetColor(place));
					for (int scanLine = 0; scanLine < height; ++scanLine) {
						count = 0;

						int y0 = viewY + (scanLine << 16) / zoom;

						int startX, startY;
						int endX = xs[0] & 0xffff, endY = ys[0] & 0xffff;

						for (int v = 1; v < xs.length; ++v) {
							startX = endX;
							startY = endY;
							endX = xs[v] & 0xffff;
							endY = ys[v] & 0xffff;

							// The XOR of the two differences is negative only when y0 lies
							// strictly between startY and endY.
							if (endY == scanLine || ((y0 - startY) ^ (y0 - endY)) < 0) {
								// ако страната пресича изследвания хоризонтал
								int x0 = endY == scanLine ? startX : (startX + (endX - startX) * (y0 - startY) / (endY - startY));

								// двоично търсене на мястото на x0
								lo = 0;
								hi = count;
								while (lo < hi) {
									middle = (lo + hi) >>> 1;
									if (x[middle] >= x0) {
										hi = middle;
									} else {
										lo = middle + 1;
									}
								}

								// връх върху хоризонтала, в който посоката се обръща, се добавя още два пъти
								if (endY == scanLine
										&& ((endY - startY) ^ ((ys[v % (ys.length - 1) + 1] & 0xffff) - endY)) < 0) {
									System.arraycopy(x, hi, x, hi + 2, count - hi);
									x[hi + 1] = x[hi] = x0;
									count += 2;
								}

								System.arraycopy(x, hi, x, hi + 1, count - hi);
								x[hi] = x0;
								++count;
							}
						}

						for (int v = 1; v < count; v += 2) {
							g.drawLine((((x[v] - viewX) * zoom) >> 16), scanLine, (((x[v - 1] - viewX) * zoom) >> 16), scanLine);
						}
					}
				}

			} else {
				// изобразяване на линейни обекти / но не полигонни

				if (isLabel) {
					// надписите са в черно
					g.setColor(0);

				} else {
					if (route == null) {
						// избраната улица е в пурпурно, останалите в светложълто
						g.setColor(s.placeIndex == selectedStreet ? 0xff00ff : 0xffff7f);
					}
				}

				for (int j = index + 1; j < xs.length; ++j) {
					int x1 = prevX, y1 = prevY, c, x2, y2;
					prevX = x2 = ((xs[j] & 0xffff) - viewX) * zoom >> 16;
					prevY = y2 = ((ys[j] & 0xffff) - viewY) * zoom >> 16;

					if (!isLabel && route != null) {
						// участъците от маршрута са в зелено
						RouteEdge[] edges = route.edges;
						TreeNode prevNode = route.start;
						int color = s.placeIndex == selectedStreet ? 0xff00ff : 0xffff7f;

						edge_loop: for (int k = 0; k < edges.length; k++) {
							TreeNode node = edges[k].target;
							// A vertex is on the route when the edge's two nodes lie on opposite
							// sides of it along this polyline. prevNode starts at the route start
							// and follows the edges.
							if (edges[k].segment == s) {
								// единият край на ребрата се търси назад, другият - напред
								for (c = j; --c >= 0;)
									if (xs[c] == node.x && ys[c] == node.y) {
										for (int fwd = j; fwd < xs.length; ++fwd)
											if (xs[fwd] == prevNode.x && ys[fwd] == prevNode.y) {
												color = 0xff80;
												break edge_loop;
											}
										break;
									} else if (xs[c] == prevNode.x && ys[c] == prevNode.y) {
										for (int fwd = j; fwd < xs.length; ++fwd)
											if (xs[fwd] == node.x && ys[fwd] == node.y) {
												color = 0xff80;
												break edge_loop;
											}
										break;
									}
							}
							prevNode = node;
						}
						g.setColor(color);
					}

					if (zoom < labelZoom) {
						// тънка линия
						g.drawLine(x1, y1, x2, y2);

					} else {
						// отрязване по границите на екрана; след отрязано начало участъкът започва наново
						if (x1 < 0) {
							strLength = 0;
							index = j - 1;
							if (x2 < 0)
								continue;
							y1 += (y2 - y1) * -x1 / (x2 - x1);
							x1 = 0;

						} else if (x1 > width) {
							strLength = 0;
							index = j - 1;
							if (x2 > width)
								continue;
							y1 += (y2 - y1) * (width - x1) / (x2 - x1);
							x1 = width;
						}

						if (x2 < 0) {
							y2 += (y1 - y2) * -x2 / (x1 - x2);
							x2 = 0;
						} else if (x2 > width) {
							y2 += (y1 - y2) * (width - x2) / (x1 - x2);
							x2 = width;
						}

						if (y1 < 0) {
							strLength = 0;
							index = j - 1;
							if (y2 < 0)
								continue;
							x1 += (x2 - x1) * -y1 / (y2 - y1);
							y1 = 0;

						} else if (y1 > height) {
							strLength = 0;
							index = j - 1;
							if (y2 > height)
								continue;
							x1 += (x2 - x1) * (height - y1) / (y2 - y1);
							y1 = height;
						}

						if (y2 < 0) {
							x2 += (x1 - x2) * -y2 / (y1 - y2);
							y2 = 0;
						} else if (y2 > height) {
							x2 += (x1 - x2) * (height - y2) / (y1 - y2);
							y2 = height;
						}

						if (!isLabel) {
							g.drawLine(x1, y1, x2, y2);
						}

						// дебелина според нивото на детайлност
						c = level - s.level + 1;
						boolean occupied;

						if (Math.abs(x2 - x1) >= Math.abs(y2 - y1)) {
							// полегата линия / удебеляване нагоре и надолу
							int shift = 0;
							if (!isLabel) {
								do {
									++shift;
									g.drawLine(x1, y1 - shift, x2, y2 - shift);
									g.drawLine(x1, y1 + shift, x2, y2 + shift);
								} while (--c != 0);

								// запомня се началото на най-дългия видим участък
								if ((strLength += Math.abs(x2 - x1)) - margin > bestLength) {
									bestLength = strLength - margin;
									bestIndex = index;
								}

							} else {
								if (x1 != x2) {
									direction = x1 <= x2 ? +1 : -1;
									if (charIndex == 0) {
										// начало на надписа; в обратна посока буквите се изписват отзад напред
										str_x = x1 + direction * margin;

										// When the text runs leftwards, it starts with the last
										// characters that fit in longestRun pixels and is written
										// backwards. charIndex then counts down.
										if (direction < 0 && ((str_x - x1) ^ (str_x - x2)) < 0) {
											for (strWidth = nameLength; font.substringWidth(name, nameLength
													- strWidth, strWidth) > s.longestRun; --strWidth)
												;
											charIndex = strWidth - 1;
											increment = -1;
										}
									} else {
										if (str_x < 0 || ((str_x - x1) ^ (str_x - x2)) >= 0) {
											str_x = x1 + direction;
										}
									}

									char ch = 0;
									for (c = 0; charIndex < nameLength
											&& charIndex >= 0
											&& ((str_x - x1) ^ (str_x - x2)) < 0; str_x += direction
											* font.charWidth(ch)) {
										str_y = y1 + (y2 - y1) * (str_x - x1) / (x2 - x1);
										ch = name.charAt(charIndex);

										if (!(occupied = isOccupied(str_x, str_y))) {
											g.drawChar(ch, str_x, str_y + (lineHeight >> 1),
													Graphics.HCENTER | Graphics.BOTTOM);
											charIndex += increment;
											++c;
										} else {
											// мястото е заето: изписаните до момента букви се маркират като заети
											for (int backTrack = charIndex, backX = str_x; c != 0;) {
												--c;
												backTrack -= increment;
												backX -= direction * font.charWidth(name.charAt(backTrack));
												markOccupied(backX, y1 + (y2 - y1) * (backX - x1) / (x2 - x1));
											}
										}
									}

									// маркиране на изписаните букви като заети
									for (int backTrack = charIndex, backX = str_x; c != 0;) {
										--c;
										backTrack -= increment;
										backX -= direction * font.charWidth(name.charAt(backTrack));
										markOccupied(backX, y1 + (y2 - y1) * (backX - x1) / (x2 - x1));
									}
								}
							}

						} else {
							// стръмна линия / удебеляване наляво и надясно
							int shift = 0;

							if (!isLabel) {
								do {
									++shift;
									g.drawLine(x1 - shift, y1, x2 - shift, y2);
									g.drawLine(x1 + shift, y1, x2 + shift, y2);
								} while (--c != 0);

								if ((strLength += Math.abs(y2 - y1)) > bestLength) {
									bestLength = strLength;
									bestIndex = index;
								}

							} else {
								if (y1 != y2) {
									direction = y1 <= y2 ? +1 : -1;
									if (charIndex == 0) {
										// начало на надписа; в обратна посока буквите се изписват отзад напред
										str_y = y1 + direction * margin;

										if ((x1 > x2 || (x1 == x2 && direction < 0)) && ((str_y - y1) ^ (str_y - y2)) < 0) {
											// In a vertical run one character takes one
											// lineHeight. A longestRun of 50 with lineHeight 9
											// gives (50 + 8) / 9 = 6 characters, capped at the
											// name length.
											charIndex = (strWidth = (s.longestRun + lineHeight - 1) / lineHeight);
											if (strWidth >= nameLength) {
												charIndex = nameLength;
											}
											--charIndex;
											increment = -1;
										}
									} else {
										if (str_y < 0 || ((str_y - y1) ^ (str_y - y2)) >= 0) {
											str_y = y1 + direction;
										}
									}

									for (c = 0; charIndex < nameLength
											&& charIndex >= 0
											&& ((str_y - y1) ^ (str_y - y2)) < 0; str_y += direction
											* lineHeight) {
										str_x = x1 + (x2 - x1) * (str_y - y1) / (y2 - y1);
										if (!(occupied = isOccupied(str_x, str_y))) {
											g.drawChar(name.charAt(charIndex), str_x, str_y + (lineHeight >> 1),
													Graphics.HCENTER | Graphics.BOTTOM);
											charIndex += increment;
											++c;

										} else {
											// мястото е заето: изписаните до момента букви се маркират като заети
											for (int backY = str_y; c != 0;) {
												--c;
												backY -= direction * lineHeight;
												markOccupied(x1 + (x2 - x1) * (backY - y1) / (y2 - y1), backY);
											}
										}
									}

									for (int backY = str_y; c != 0;) {
										--c;
										backY -= direction * lineHeight;
										markOccupied(x1 + (x2 - x1) * (backY - y1) / (y2 - y1), backY);
									}
								}
							}
						}
					}
				}

				// Saves the longest visible run for the next label pass. bestLength only grows in
				// the stroke branch, so a label pass or a thin-line pass stores 0 here.
				s.longestRun = (short) bestLength;
				s.longestRunStart = (byte) bestIndex;

			}
		}
	}

	// realizacii
	
	public final void pointerPressed(final int x, final int y) {
		cursorX = x;
		cursorY = y;
		repaint();
	}
	
	public final void pointerReleased(final int x, final int y) {
		// The final position is applied as the last step of the drag.
		pointerDragged(x, y);
	}
	
	public final void pointerDragged(final int x, final int y) {
		// изгледът се мести заедно с плъзгането
		viewX -= ((x - cursorX) << 16) / zoom;
		viewY -= ((y - cursorY) << 16) / zoom;
		cursorX = x;
		cursorY = y;

		clampView();
		repaint();
	}

	// bazovi akcii
	
	public final void keyPressed(final int keyCode) {
		// Touch screens handle a key on press. Otherwise it is handled on release, and holding it
		// repeats after 1 s, then every 100 ms, from the timer thread.
		if (hasPointerEvents()) {
			// при сензорен екран клавишът се обработва веднага
			handleKey(keyCode);
			return;

		} else {
			if (repeatTask != null) {
				repeatTask.cancel();
			}

			repeatTask = new TimerTask() {
				public final void run() {
					// a key that opened another screen is released there, so the repeat ends
					// once the map is hidden
					if (!isShown()) {
						cancel();
						return;
					}
					// the key is handled on the event thread, like paint and the other events
					Display.getDisplay(map).callSerially(new Runnable() {
						public final void run() {
							handleKey(keyCode);
						}
					});
				}
			};

			// ще бъде извикана след една секунда и после на всеки 0.1 секунда, докато 
			// клавишът е задържан
			timer.schedule(repeatTask, 1000, 100);
		}
	}

	public final void keyReleased(final int keyCode) {
		if (!hasPointerEvents()) {
			// без сензорен екран клавишът се обработва при отпускане,
			// а повторенията от задържането се спират

			handleKey(keyCode);
			if (repeatTask != null) {
				repeatTask.cancel();
				repeatTask = null;
			}
		}
	}

	private void handleKey(final int keyCode) {
		// Keys move the view by a quarter of its size, laid out like the keypad: 2 is up, 8 is
		// down, 1, 3, 7 and 9 are diagonals.
		final int step = viewSize >> 2;

		// просто обработка на местоположението
		switch (keyCode) {
		case Canvas.KEY_NUM7:
			viewX -= step;
			viewY += step;
			break;

		case Canvas.KEY_NUM8:
			viewY += step;
			break;

		case Canvas.KEY_NUM9:
			viewX += step;
			viewY += step;
			break;

		case Canvas.KEY_NUM4:
			viewX -= step;
			break;

		case Canvas.KEY_NUM5:
			new StreetPrefixBox(this);
			return;

		case Canvas.KEY_NUM6:
			viewX += step;
			break;

		case Canvas.KEY_NUM1:
			viewX -= step;
			viewY -= step;
			break;

		case Canvas.KEY_NUM2:
			viewY -= step;
			break;

		case Canvas.KEY_NUM3:
			viewX += step;
			viewY -= step;
			break;

		case Canvas.KEY_STAR:
			zoomIn();
			return;

		case Canvas.KEY_POUND:
			zoomOut();
			return;

		case Canvas.KEY_NUM0:
			resetView();
			break;

		default:
			int action = getGameAction(keyCode);
			switch (action) {
			case Canvas.LEFT:
				cursorX -= 4;
				clampView();
				repaint();
				return;

			case Canvas.RIGHT:
				cursorX += 4;
				clampView();
				repaint();
				return;

			case Canvas.UP:
				cursorY -= 4;
				clampView();
				repaint();
				return;

			case Canvas.DOWN:
				cursorY += 4;
				clampView();
				repaint();
				return;

			case Canvas.FIRE:
				selectAtCursor();
				return;

			case Canvas.GAME_A:
				zoomIn();
				return;

			case Canvas.GAME_B:
				zoomOut();
				return;

			default:
				return;
			}
		}

		clampView();
		repaint();
	}

	// помощни

	final TreeNode nearestPoint(final int x, final int y) {
		TreeNode[] nodes = map.nodes;
		TreeNode result = null;
		long minDistance = Long.MAX_VALUE;

		for (int i = 0; i < nodes.length; ++i) {
			TreeNode node = nodes[i];
			// Computed in long, because a squared difference of up to 65535 exceeds int. Returns
			// null only when there are no nodes.
			long distance = (long) (x - (node.x & 0xffff)) * (x - (node.x & 0xffff)) 
					+ (long) (y - (node.y & 0xffff)) * (y - (node.y & 0xffff));

			if (distance < minDistance) {
				minDistance = distance;
				result = node;
			}
		}

		return result;
	}

	private RouteSegment nearestSegment(final int x, final int y) {
		// Only the grid cell containing the point is searched. A point past 65535, which a
		// non-square screen shows, takes the last cell, as in paint.
		RouteSegment[] segments = map.segmentGrid[Math.min(65535, x) >>> 13][Math.min(65535, y) >>> 13];
		RouteSegment result = null;
		long minDistance = Long.MAX_VALUE;
		int count;

		for (int si = 0; si < segments.length; ++si) {
			final RouteSegment s = segments[si];

			if ((count = s.xs.length) == 1) {
				// разстояние до точков обект
				final int ax = s.xs[0] & 0xffff, ay = s.ys[0] & 0xffff;
				final long distance = ((long) (x - ax) * (x - ax)) + ((long) (y - ay) * (y - ay));

				if (distance < minDistance) {
					// запомня се най-близкият обект

					minDistance = distance;
					result = s;
				}

			} else if (count > 1) {
				// разстояние до линеен обект

				int ax, ay;
				int bx, by;
				long distance;

				bx = s.xs[0] & 0xffff;
				by = s.ys[0] & 0xffff;
				for (int i = 1; i < count; ++i) {
					ax = bx;
					ay = by;
					bx = s.xs[i] & 0xffff;
					by = s.ys[i] & 0xffff;

					// A zero-length edge has no direction and is skipped.
					if (bx == ax && by == ay) {
						System.out.println("Zero coordinates for street " + map.places[s.placeIndex].name);
					} else {
						// проекция на точката върху правата
						int py = (int) (((long) ((bx - ax) * (by - ay)) * (x - ax)
								+ (long) ((by - ay) * (by - ay)) * y + (long) ((bx - ax) * (bx - ax)) * ay)
								/ ((bx - ax) * (bx - ax) + (by - ay) * (by - ay)));

						int px;
						if (ax != bx) {
							px = (y - py) * (by - ay) / (bx - ax) + x;
						} else {
							px = (py - ay) * (bx - ax) / (by - ay) + ax;
						}

						// само ако проекцията е между краищата на отсечката
						if ((px - ax) * (px - bx) <= 0 && (py - ay) * (py - by) <= 0
								&& (distance = (x - px) * (x - px) + (y - py) * (y - py)) < minDistance) {
							minDistance = distance;
							result = s;
						}
					}
				}
			}
		}

		return result;
	}

	private void selectAtCursor() {
		RouteSegment segment;

		// точката от картата под курсора
		int rasterX = viewX + (cursorX << 16) / zoom;
		int rasterY = viewY + (cursorY << 16) / zoom;

		switch (pickMode) {
		case 0:
			if ((segment = nearestSegment(rasterX, rasterY)) != null) {
				showStreetInfo(map.places[segment.placeIndex], rasterX, rasterY);

			} else {
				showError("Не е избран обект");
			}
			break;

		case 1:
			startPoint = nearestPoint(rasterX, rasterY);
			// Changing either end clears the old route.
			route = null;
			if (startPoint != null) {
				pickMode = 0;
				repaint();

			} else {
				showError("Не е избран обект");
			}
			break;

		case 2:
			endPoint = nearestPoint(rasterX, rasterY);
			route = null;
			if (endPoint != null) {
				pickMode = 0;
				repaint();

			} else {
				showError("Не е избран обект");
			}
			break;
		}
	}

	public final void commandAction(final Command command, final Displayable displayed) {
		if (command == MobileMap.exitCommand) {
			map.quit();

		} else if (command == MobileMap.zoomInCommand) {
			zoomIn();

		} else if (command == MobileMap.zoomOutCommand) {
			zoomOut();

		} else if (command == MobileMap.overviewCommand) {
			resetView();
			repaint();

		} else if (command == MobileMap.searchCommand) {
			new StreetPrefixBox(this);

		} else if (command == MobileMap.indexCommand) {
			new IndexListForm(this);

		} else if (command == MobileMap.routeStartCommand) {
			pickMode = 1;
			repaint();

		} else if (command == MobileMap.routeEndCommand) {
			pickMode = 2;
			repaint();

		} else if (command == MobileMap.fastestRouteCommand) {
			if (startPoint == null) {
				showError("Начална точка не е зададена");
			} else if (endPoint == null) {
				showError("Крайна точка не е зададена");
			} else {
				route = map.findFastestRoute(startPoint, endPoint);

				if (route == null) {
					removeCommand(MobileMap.routeDescriptionCommand);
					showError("Не е намерен маршрут");
				} else {
					// The description command exists only while a route is available.
					addCommand(MobileMap.routeDescriptionCommand);
					new InfoForm(this, "Най-бърз път");
				}
			}

		} else if (command == MobileMap.shortestRouteCommand) {
			if (startPoint == null) {
				showError("Начална точка не е зададена");
			} else if (endPoint == null) {
				showError("Крайна точка не е зададена");
			} else {
				route = map.findShortestRoute(startPoint, endPoint);

				if (route == null) {
					removeCommand(MobileMap.routeDescriptionCommand);
					showError("Не е намерен маршрут");
				} else {
					addCommand(MobileMap.routeDescriptionCommand);
					new InfoForm(this, "Най-кратък път");
				}
			}

		} else if (command == MobileMap.routeDescriptionCommand) {
			if (route != null) {
				new RouteDescriptionList(this);
			}

		} else if (command == MobileMap.helpCommand) {
			showHelp();

		}
	}

	private void showHelp() {
		new HelpForm(this);
	}

	private void showStreetInfo(final Place place, final int x, final int y) {
		new MapObjectForm(this, place, x, y);
	}

	final void showError(final String message) {
		Alert alert = new Alert("Грешка", message, null, AlertType.ERROR);
		Display.getDisplay(map).setCurrent(alert, this);
	}

	private void clampView() {
		final int halfSize = viewSize >> 1;
		// viewSize halves as zoom doubles, so it always covers about fitZoom pixels. border is
		// half of that in pixels.
		final int border = halfSize * zoom >> 16;

		// курсор извън екрана премества изгледа с половин екран
		if (cursorX < 0) {
			cursorX += border;
			viewX -= halfSize;
		} else if (cursorX >= width) {
			cursorX -= border;
			viewX += halfSize;
		}

		if (cursorY < 0) {
			cursorY += border;
			viewY -= halfSize;
		} else if (cursorY >= height) {
			cursorY -= border;
			viewY += halfSize;
		}

		// не излизай за граница
		if (viewX < 0) {
			viewX = 0;
		} else if (viewX + viewSize > 65535) {
			viewX = 65535 - viewSize;
		}

		if (viewY < 0) {
			viewY = 0;
		} else if (viewY + viewSize > 65535) {
			viewY = 65535 - viewSize;
		}
	}

	private void resetView() {
		zoom = fitZoom;

		viewX = viewY = 0;
		cursorX = width / 2;
		cursorY = height / 2;

		viewSize = 65535;
		level = 0;

		selectedStreet = -1;
		route = null;
		pickMode = 0;
	}

	final void selectStreet(final int index) {
		// select the new street and make it visible
		selectedStreet = index;
		if (index >= 0) {
			Place place = map.places[index];
			RouteSegment[] segments = place.segments;
			int minx, miny, maxx, maxy, xx, yy;
			int origLevel = 0;

			minx = miny = Integer.MAX_VALUE;
			maxx = maxy = Integer.MIN_VALUE;

			for (int i = 0; i < segments.length; i++) {
				RouteSegment segment = segments[i];
				origLevel = segment.level;

				for (int j = 0; j < segment.xs.length; j++) {
					xx = segment.xs[j] & 0xffff;
					yy = segment.ys[j] & 0xffff;

					if (xx < minx) {
						minx = xx;
					}
					if (xx > maxx) {
						maxx = xx;
					}
					if (yy < miny) {
						miny = yy;
					}
					if (yy > maxy) {
						maxy = yy;
					}
				}
			}

			xx = maxx - minx;
			yy = maxy - miny;

			// For a single point the zoom is kept. The view is centred on the point and the cursor
			// placed on it.
			if (xx == 0 && yy == 0) {
				viewX = minx - (viewSize >> 1);
				viewY = miny - (viewSize >> 1);
				clampView();

				cursorX = (minx - viewX) * zoom >> 16;
				cursorY = (miny - viewY) * zoom >> 16;
			} else {
				// Halves the view until it is no larger than twice the extent. An extent of 3000
				// gives needed 6000 and viewSize 4095.
				int needed = (xx > yy ? xx : yy) << 1;
				viewSize = 65535;

				zoom = fitZoom;
				while (viewSize > needed) {
					viewSize >>= 1;
					zoom <<= 1;
				}

				// Keeps zooming until the detail level includes the level of the place's last
				// segment, so it is actually drawn.
				while (true) {
					updateLevel();

					if (level >= origLevel) {
						break;
					}

					viewSize >>= 1;
					zoom <<= 1;
				}

				viewX = minx + (xx >> 1) - (viewSize >> 1);
				viewY = miny + (yy >> 1) - (viewSize >> 1);
				clampView();
			}
		}
		repaint();
	}

	private void updateLevel() {
		level = 0;
		for (int currLevel = 1; currLevel < zoomLevels.length; currLevel++) {
			// Level is the number of thresholds above index 0 that are below the zoom. This
			// assumes the thresholds are non-decreasing.
			if (zoomLevels[currLevel] < zoom) {
				++level;
			} else {
				break;
			}
		}
	}

	private void zoomIn() {
		// Zooms in only while zoom < 16384, so after doubling it stays below 32768. This keeps
		// (coord - view) * zoom within int for coordinates up to 65535.
		if (zoom >>> 14 == 0) {
			final int rasterX, rasterY;
			rasterX = viewX + ((cursorX << 16) / zoom);
			rasterY = viewY + ((cursorY << 16) / zoom);
			zoom <<= 1;

			updateLevel();
			viewSize >>= 1;
			// Centres the new, halved view on the map point under the cursor, then moves the
			// cursor onto that point.
			viewX = rasterX - (viewSize >> 1);
			viewY = rasterY - (viewSize >> 1);

			clampView();
			cursorX = ((rasterX - viewX) * zoom) >> 16;
			cursorY = ((rasterY - viewY) * zoom) >> 16;

			repaint();
		}
	}

	private void zoomOut() {
		final int rasterX, rasterY;
		rasterX = viewX + ((cursorX << 16) / zoom);
		rasterY = viewY + ((cursorY << 16) / zoom);

		zoom >>= 1;
		// At or below the fit zoom, the whole view state is reset, including route, selection and
		// pick mode.
		if (zoom <= fitZoom) {
			resetView();

		} else {
			updateLevel();
			// Widens the view around its centre. The cursor is then recomputed so it stays on the
			// same map point.
			viewX -= viewSize >> 1;
			viewY -= viewSize >> 1;
			viewSize <<= 1;
		}

		clampView();
		cursorX = ((rasterX - viewX) * zoom) >> 16;
		cursorY = ((rasterY - viewY) * zoom) >> 16;

		repaint();
	}
}
