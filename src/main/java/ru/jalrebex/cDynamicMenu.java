/*
 * Runs an animated menu whose item strings are spelled out letter by letter. Each letter flies in
 * from a random point outside the menu rectangle to its laid-out place, while a translucent
 * background rectangle grows from its centre to a target frame. SetMenu queues new strings, and
 * Process, called every frame, runs a status machine: status 2 reverses the background and plays
 * the out sound, then status 1 either clears everything after DeleteMenu or calls Prepare to lay
 * out the queued strings and play the in sound. Draw renders the background, letters, button icons
 * and level icons, and GetTouchItem maps a touch to an item code. Draw sets DrawFlag to 1 while it
 * runs, and Prepare and Destroy spin until it is 0.
 */
package ru.jalrebex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.SoundPool;

public class cDynamicMenu {
	
	/**
	 * 1 once Prepare has built and laid out MenuItems; touch lookup and the drawing of letters and
	 * icons happen only while it is non-zero.
	 */
	private int MenuReady;
	private String[] NewString;	//значения следующего меню
	private long PrevTime;	//время последней обработки элеменов меню
	/**
	 * Remaining animation time in milliseconds. Process drains it at 1.5 times wall time, so a
	 * value of 1000 lasts about 667 ms.
	 */
	private long LeftTime;	//время, которое меню должно проанимируиться
	private FRect BackRect;	//дя анимации фона
	private FRect MoveRect;	//скорость изменения положения фона
	private FRect TargetRect;	//конечный "квадрат", который надо закрасить
	private int Status;	//0 - ничего не происходит, 1 - двигаем к краю, 2 - возврат в рамку меню
	/**
	 * 1 only while Draw is running.
	 */
	private int DrawFlag;
	private int FlagDelete;	//когда пришло время удалить все к чертям следующее меню
	private int DrawLemons;
	
	private cMenuItem[] MenuItems;	//массив, из которого формируется menu
	
	/**
	 * Bounds of "0" in MenuPaint, used as row height and as the padding of touch rectangles.
	 */
	private int FontHeight;
	private int FontWidth;
	
	private Rect MenuRect;	//рамка, куда вставляется menu
	
	private Paint MenuPaint;	//стиль отрисовки.
	private Paint BackRectPaint;
	
	private boolean NewIconPlay;
	private boolean NewIconRePlay;
	private boolean NewIconMenu;
	
	private cIcon iconPlay;	//кнопка "играть" (следующий уровень)
	private cIcon iconRePlay;	//кнопка "играть снова"
	private cIcon iconMenu;	//кнопка "выйти в меню"
	
	private Bitmap BmpPlay;
	private Bitmap BmpRePlay;
	private Bitmap BmpMenu;
	private Bitmap BmpTemplate;
	
	/**
	 * Level icons placed in rows of three. NewCustomIcons holds the next set until Prepare swaps
	 * it in.
	 */
	private cIcon[] CustomIcons;
	private cIcon[] NewCustomIcons;
	private int CustomIconsReady;
	
	/**
	 * Per-index size and colour overrides, with -1 meaning MenuPaint's own value. Prepare reads
	 * entry i for each string i, so a menu can have at most 20 strings.
	 */
	private cMenuSettings[] MemorySettings;
	
	private SoundPool soundPool;
	private int MenuIn;
	private int MenuOut;
	
	
	/**
	 * SetMenu calls this, so SetItemFont and SetItemColor must come after SetMenu to affect the
	 * menu it queues.
	 */
	public void ClearSettings() {
		MemorySettings = new cMenuSettings[20];
		for (int i = 0; i < 20; i++) {
			MemorySettings[i] = new cMenuSettings();
		}
	}
	
	/**
	 * Changes the live item if one exists and also stores the size, so the next Prepare reapplies
	 * it. Idx must be below 20, and below MenuItems.length while a menu is built.
	 */
	public void SetItemFont(int Idx, int Size) {
		if ((MenuItems != null) && (MenuItems[Idx] != null)) {
			MenuItems[Idx].FontSize = Size;
		}
	
		MemorySettings[Idx].Size = Size;
	}
	
	/**
	 * -1 means no override, so opaque white (0xFFFFFFFF as an int) cannot be set as an item
	 * colour.
	 */
	public void SetItemColor(int Idx, int Color) {
		if ((MenuItems != null) && (MenuItems[Idx] != null)) {
			MenuItems[Idx].FontColor = Color;
		}

		MemorySettings[Idx].Color = Color;
	}
	
	public cDynamicMenu() {
		iconPlay = new cIcon();
		iconRePlay = new cIcon();
		iconMenu = new cIcon();
		
		MemorySettings = new cMenuSettings[20];
		for (int i = 0; i < 20; i++) {
			MemorySettings[i] = new cMenuSettings();
		}
	}
	
	/**
	 * MI and MO are sound IDs passed to SoundPool.play. Process calls play on soundPool directly,
	 * so this must run before the first transition.
	 */
	public void setMenuSound(SoundPool SP, int MI, int MO) {
		soundPool = SP;
		MenuIn = MI;
		MenuOut = MO;
	}
	
	/**
	 * Only queues the strings; the layout happens later in Prepare. With no current menu, status 1
	 * plus LeftTime 0 sends the next Process straight to Prepare. With a menu shown, status 2
	 * first plays the 1000-unit exit animation.
	 */
	public void SetMenu (String[] Items) {
		MenuReady = 0;
		NewString = Items;
		ClearSettings();
		
		if (MenuItems == null) {
			Status = 1;	//если раньше такого меню не было, оно появляется из точки
		} else {
			Status = 2;	//если раньше такое меню было - анимация   1 -> 2
		}
		
		LeftTime = 0;
	}
	
	/**
	 * Each level icon is a copy of BmpTemplate with its number i+1 in red and stars[i] star images
	 * on it. LoadIcons must run first, and stars needs at least Num entries. The icons stay
	 * pending until Prepare.
	 */
	public void AddLevelsIcon(int Num, int Active, int[] stars, Bitmap Star, Context context) {
		CustomIconsReady = 0;
		NewCustomIcons = new cIcon[Num];
		for (int i = 0; i < Num; i++) {
			NewCustomIcons[i] = new cIcon();
			NewCustomIcons[i].pic = Bitmap.createBitmap(BmpTemplate.getWidth(), BmpTemplate.getHeight(),
														BmpTemplate.getConfig());
			Canvas c = new Canvas(NewCustomIcons[i].pic);
			c.drawBitmap(BmpTemplate, 0, 0, null);
			Rect rect = new Rect();
			String str = "" + (i+1);
			Paint p = new Paint();
		    p.setColor(Color.RED);
		    p.setAntiAlias(true);
		    p.setTextSize(BmpTemplate.getWidth()/2);
		    
		    Typeface mTypeface = Typeface.createFromAsset(context.getAssets(),
		    					"fonts/menufont.ttf");
		    p.setTypeface(mTypeface);
		    p.getTextBounds(str, 0, str.length(), rect);
	      
		    int H = rect.bottom - rect.top;
		    int W = rect.right - rect.left;
		    // The number is centred within 87% of the width and 95% of the height, so it sits a
		    // little left and up. For example, a width of 100 and text width 30 gives x =
		    // (87-30)/2 = 28.
		    c.drawText(""+(i+1),(int) ((NewCustomIcons[i].pic.getWidth()*0.87 - W)/2),
		   					   (int) ((NewCustomIcons[i].pic.getHeight()*0.95 - H)/2 + H*3/4), p);
		    
		    for (int j = 0; j < stars[i]; j++) {
		    	Matrix m = new Matrix();
				// Each star is scaled to 30% of the template width and placed 30% further right
				// than the previous one, at 65% of the height. With a 100 px template and a 50 px
				// star, k = 0.6 and star j=1 sits at x=35.
				float k = (float) (0.3 * BmpTemplate.getWidth() / Star.getWidth());
				m.postScale(k, k);
				m.postTranslate((float)((0.05 + 0.3*j) * BmpTemplate.getWidth()), (float)(BmpTemplate.getHeight()*0.65));
				c.drawBitmap(Star, m, null);
		    }
		    
		    // Only the first Active icons can be tapped.
		    if (i < Active) {
		    	NewCustomIcons[i].Active = true;
		    } else {
		    	NewCustomIcons[i].Active = false;
		    }
		}
	}
	
	/**
	 * Pending visibility that Prepare applies and then resets to false, so it must be set again
	 * before each SetMenu.
	 */
	public void SetIconButton(boolean Play, boolean Replay, boolean Menu) {
		NewIconPlay = Play;
		NewIconRePlay = Replay;
		NewIconMenu = Menu;
	}
	
	public void LoadIcons(Resources resources) {
		BmpPlay = BitmapFactory.decodeResource(resources, R.drawable.play);
		BmpRePlay = BitmapFactory.decodeResource(resources, R.drawable.replay);
		BmpMenu = BitmapFactory.decodeResource(resources, R.drawable.menu);
		BmpTemplate = BitmapFactory.decodeResource(resources, R.drawable.template);
		iconPlay.pic = BmpPlay;
		iconRePlay.pic = BmpRePlay;
		iconMenu.pic = BmpMenu;
	}
	
	/**
	 * Needs BackRect and TargetRect, which exist only after Prepare has run once. It collapses the
	 * background to the centre point of TargetRect.
	 */
	public synchronized void Destroy() {
		while (DrawFlag == 1) {};
		MenuReady = 0;
		MenuItems = null;
		Status = 0;
		LeftTime = 0;
		NewString = null;
		
		BackRect.top = (TargetRect.top + TargetRect.bottom) / 2;
		BackRect.bottom = (TargetRect.top + TargetRect.bottom) / 2;
		BackRect.left = (TargetRect.left + TargetRect.right) / 2;
		BackRect.right = (TargetRect.left + TargetRect.right) / 2;
	}
	
	/**
	 * Returns -1 when no menu is ready or nothing is hit. Otherwise it returns the item index,
	 * 100, 200 or 300 for the play, replay and menu buttons, or the item count plus the level
	 * index. Items are tested first, so they win where areas overlap, and all bounds are strict,
	 * so exact edges miss.
	 */
	public int GetTouchItem(int x, int y) {
		if (MenuReady != 0) {
			for (int i = 0; i < MenuItems.length; i++) {
				if ((x < MenuItems[i].TouchRect.right)  &&
					(x > MenuItems[i].TouchRect.left)   &&
					(y > MenuItems[i].TouchRect.top)    &&
					(y < MenuItems[i].TouchRect.bottom)) {
					return i;
				}
			}
		
			if (iconPlay.Show) {
				if ((iconPlay.sX - iconPlay.pic.getWidth()/2 < x) &&
					(iconPlay.sX + iconPlay.pic.getWidth()/2 > x) &&
				  	(iconPlay.sY - iconPlay.pic.getHeight()/2 < y) &&
				  	(iconPlay.sY + iconPlay.pic.getHeight()/2 > y)) {
						return 100;
				}
			}
			if (iconRePlay.Show) {
				if ((iconRePlay.sX - iconRePlay.pic.getWidth()/2 < x) &&
				 	(iconRePlay.sX + iconRePlay.pic.getWidth()/2 > x) &&
				 	(iconRePlay.sY - iconRePlay.pic.getHeight()/2 < y) &&
				 	(iconRePlay.sY + iconRePlay.pic.getHeight()/2 > y)) {
						return 200;
				}
			}
			if (iconMenu.Show) {
				if ((iconMenu.sX - iconMenu.pic.getWidth()/2 < x) &&
				 	(iconMenu.sX + iconMenu.pic.getWidth()/2 > x) &&
				 	(iconMenu.sY - iconMenu.pic.getHeight()/2 < y) && 
				 	(iconMenu.sY + iconMenu.pic.getHeight()/2 > y)) {
						return 300;
				}
			}
		
		
			if (CustomIcons != null) {
				for (int i = 0; i < CustomIcons.length; i++) {
		            // Tests a box of the icon's bitmap size centred on sX,sY. Inactive icons never
		            // match.
		            if ((CustomIcons[i].sX - CustomIcons[i].pic.getWidth()/2 < x) &&
						(CustomIcons[i].sX + CustomIcons[i].pic.getWidth()/2 > x) &&
				  	    (CustomIcons[i].sY - CustomIcons[i].pic.getHeight()/2 < y) &&
				  	    (CustomIcons[i].sY + CustomIcons[i].pic.getHeight()/2 > y) &&
				  	    (CustomIcons[i].Active)) {
		            	// With 4 menu items, the third level icon (i=2) returns 6.
		            	return i + MenuItems.length;
		            }
				}
			} 
		}
		return -1;
	}
	
	public cDynamicMenu(String[] Items) {
		this();
		SetMenu(Items);
	}

	/**
	 * Must run before SetSize, SetColor and Prepare, all of which use MenuPaint.
	 */
	public void SetFont(Context context) {
		//Устанавливаем шрифт для отображения букв
		Typeface mTypeface = Typeface.createFromAsset(context.getAssets(),
							"fonts/menufont.ttf");
		MenuPaint = new Paint();
		MenuPaint.setTypeface(mTypeface);
		MenuPaint.setShadowLayer(10, 5, 5, Color.rgb(50, 50, 50));
	}

	public void SetSize(int Size) {
		MenuPaint.setTextSize(Size);
	}
   
	public void SetRect(Rect r) {
		MenuRect = new Rect(r);
	}
	
	public void SetColor(int c) {
		MenuPaint.setColor(c);
	}

	/**
	 * Overwrites the last str.length() letters of item Ind, aligned to the right. Positions and
	 * widths are kept, so only the glyphs change: letters "Score 000" with str "42" become "Score
	 * 042". str must not be longer than the item.
	 */
	public void ChangeDynamic(String str, int Ind) {
		for (int i = 0; i < str.length(); i++) {
			MenuItems[Ind].Letters[MenuItems[Ind].Letters.length - str.length()+i].c = str.substring(i,i+1);
		}
	}

	/**
	 * Swaps in the pending icons and button flags, then rebuilds MenuItems from NewString. It lays
	 * out letters, level icons and buttons inside MenuRect and derives TargetRect, the frame the
	 * background grows to.
	 */
	private void Prepare() {
		while (DrawFlag == 1) {};
		MenuReady = 0;
		
		CustomIcons = NewCustomIcons;
		NewCustomIcons = null;
		
		iconPlay.Show = NewIconPlay;
		NewIconPlay = false;
		iconRePlay.Show = NewIconRePlay;
		NewIconRePlay = false;
		iconMenu.Show = NewIconMenu;
		NewIconMenu = false;
		
		MenuItems = new cMenuItem[NewString.length];
		for (int i = 0; i < NewString.length; i++) {
			MenuItems[i] = new cMenuItem();
			MenuItems[i].FontColor = MemorySettings[i].Color;
			MenuItems[i].FontSize = MemorySettings[i].Size;
			MenuItems[i].Letters = new cMenuLetter[NewString[i].length()]; 
			for (int j = 0; j < NewString[i].length(); j++) {
				MenuItems[i].Letters[j] = new cMenuLetter();
				MenuItems[i].Letters[j].c = NewString[i].substring(j,j+1);
			}
		}
		
		Rect rect = new Rect();
	    MenuPaint.getTextBounds("0", 0, 1, rect);
	    FontHeight = rect.bottom - rect.top;
	    FontWidth = rect.right - rect.left;
	    
	    int ButtonSpace = 0;
	    int CustomIconsSpace = 0;
	    int row = 0;
	    // The row count is the number of icons divided by three, rounded up: 7 icons give 3 rows
	    // and reserve 3.3 template widths of height.
	    if ((CustomIcons != null) && (CustomIcons.length > 0)) {
	    	row = CustomIcons.length/3;
	    	if (row*3 < CustomIcons.length) {
	    		row++;
	    	}
	    	CustomIconsSpace = (int) (BmpTemplate.getWidth() * 1.1 * row);
	    }
	    
	    if ((iconPlay.Show) || (iconRePlay.Show) || (iconMenu.Show)) {
	    	ButtonSpace = (int) (BmpPlay.getHeight() * 1.2);
	    }
	
	    // Splits the leftover height into one more gap than there are items. For example, a height
	    // of 800, ButtonSpace 120, font height 40 and 5 items give (800-120-200)/6 = 80. The gap
	    // never drops below 10.
	    int HeightSpace = ((MenuRect.bottom - MenuRect.top) - ButtonSpace - CustomIconsSpace - FontHeight*MenuItems.length) / (MenuItems.length + 1);
	    
	    if (HeightSpace < 10) {
	    	HeightSpace = 10;
	    }
	    int MenuWidth = MenuRect.right - MenuRect.left;
		int MenuHeight = MenuRect.bottom - MenuRect.top;
		
		for (int i = 0; i < MenuItems.length; i++) {
			// yS is the text baseline of row i, placed after i+1 gaps and i+1 font heights.
			int yS = MenuRect.top + FontHeight * (i+1) + (i+1) * HeightSpace;
			MenuItems[i].DrawRect = new Rect();
			MenuItems[i].DrawRect.top = yS - FontHeight;
			MenuItems[i].DrawRect.bottom = yS;
			int LineLength = 0;
			
			Paint p = new Paint(MenuPaint);
			if (MenuItems[i].FontSize != -1) {
				p.setTextSize(MenuItems[i].FontSize);
			}

			// Each letter counts its measured width plus 1 px, and a space also adds a third of
			// the text size. The second loop repeats exactly this stepping, so the line comes out
			// centred.
			for (int j = 0; j < MenuItems[i].Letters.length; j++) {
			    p.getTextBounds(MenuItems[i].Letters[j].c, 0, 1, rect);
			    MenuItems[i].Letters[j].w = rect.right - rect.left;   
			    LineLength += MenuItems[i].Letters[j].w+1;
			    if (MenuItems[i].Letters[j].c.equals(" ")) {
			    	LineLength += p.getTextSize()/3;	//размер пробела при нужной шрифте
			    }
			}
	    
			int xS = MenuRect.left+(MenuRect.right - MenuRect.left-LineLength)/2;
			MenuItems[i].DrawRect.left = xS;
			for (int j = 0; j < MenuItems[i].Letters.length; j++) {
				MenuItems[i].Letters[j].Tx = xS;
				xS += MenuItems[i].Letters[j].w+1;
				if (MenuItems[i].Letters[j].c.equals(" ")) {
			    	xS += p.getTextSize()/3;
			    }
				MenuItems[i].Letters[j].Ty = yS;
				
				// случайная стартовая точка буквы за пределами рамки меню
				int RandX = (int)((Math.random()-0.5) * MenuWidth);
				if (RandX > 0) {
					RandX += (MenuWidth/2);
				} else {
					RandX -= (MenuWidth/2);
				}
				int RandY = (int)((Math.random()-0.5) * MenuHeight);
				if (RandY > 0) {
					RandY += (MenuHeight/2);
				} else {
					RandY -= (MenuHeight/2);
				}
				
				
				MenuItems[i].Letters[j].x = (MenuRect.left + MenuWidth/2) + RandX;
				MenuItems[i].Letters[j].y = (MenuRect.top + MenuHeight/2) + RandY;
				// The velocity is the whole distance to the target. Process moves letters by
				// V*dt/1000, and the dt steps sum to exactly 1000, so each letter lands on Tx,Ty.
				MenuItems[i].Letters[j].Vx = (MenuItems[i].Letters[j].Tx - MenuItems[i].Letters[j].x);
				MenuItems[i].Letters[j].Vy = (MenuItems[i].Letters[j].Ty - MenuItems[i].Letters[j].y);
			}

			MenuItems[i].DrawRect.right = xS;
			// The touch area is padded by one glyph width on each side and one glyph height above
			// and below.
			MenuItems[i].TouchRect = new Rect();
			MenuItems[i].TouchRect.left = MenuItems[i].DrawRect.left - FontWidth;
			MenuItems[i].TouchRect.right = MenuItems[i].DrawRect.right + FontWidth;
			MenuItems[i].TouchRect.top = MenuItems[i].DrawRect.top - FontHeight;
			MenuItems[i].TouchRect.bottom = MenuItems[i].DrawRect.bottom + FontHeight;
		}
		// Starts from the first item's DrawRect and is adjusted by the later items' edges.
		TargetRect = new FRect();
		TargetRect.top = MenuItems[0].DrawRect.top;
		TargetRect.bottom = MenuItems[0].DrawRect.bottom;
		TargetRect.left = MenuItems[0].DrawRect.left;
		TargetRect.right = MenuItems[0].DrawRect.right;
		for (int i = 1; i < MenuItems.length; i++) {
			if (MenuItems[i].DrawRect.top < TargetRect.top) {
				TargetRect.top = MenuItems[i].DrawRect.top;
			}
			if (MenuItems[i].DrawRect.bottom > TargetRect.top) {
				TargetRect.bottom = MenuItems[i].DrawRect.bottom;
			}
			if (MenuItems[i].DrawRect.left < TargetRect.left) {
				TargetRect.left = MenuItems[i].DrawRect.left;
			}		
			if (MenuItems[i].DrawRect.right > TargetRect.right) {
				TargetRect.right = MenuItems[i].DrawRect.right;
			}
		}
		// Icon rows start under the text block, with a row pitch of 1.1 template heights and a
		// column pitch of 1.2 template widths. The three-column block is centred: with a 100 px
		// template it is 360 wide, and column 0 centres at centre-130.
		if (row > 0) {
			for (int i = 0; i < CustomIcons.length; i++) {
				int iRow = i/3;
				int col = (i - iRow*3);
				CustomIcons[i].sY = (int) (TargetRect.bottom + BmpTemplate.getHeight()*iRow*1.1 + BmpTemplate.getHeight()/2);
				CustomIcons[i].sX = (int) (    (TargetRect.right+TargetRect.left - BmpTemplate.getWidth()*3*1.2)/2
									   + BmpTemplate.getWidth()*col*1.2 + BmpTemplate.getWidth()/2);
			}
		}
		
		if (CustomIcons != null) {
			// Widens the frame to hold three icon columns.
			if ((TargetRect.right - TargetRect.left)< BmpTemplate.getWidth()*3*1.2) {
				double center = (TargetRect.left + TargetRect.right)/2;
				TargetRect.left = center - BmpTemplate.getWidth()*3*1.2/2;
				TargetRect.right = BmpTemplate.getWidth()*3*1.2/2 + center;
			}
		}
		// After adding the button and icon space, the top, left and right move halfway toward
		// MenuRect. The bottom moves halfway only if it is still above MenuRect.bottom.
		TargetRect.bottom += ButtonSpace + CustomIconsSpace;
		TargetRect.top = (TargetRect.top + MenuRect.top) /2;
		if (TargetRect.bottom < MenuRect.bottom) {
			TargetRect.bottom = (TargetRect.bottom + MenuRect.bottom) /2;
		}		
		TargetRect.left = (TargetRect.left + MenuRect.left) /2;
		TargetRect.right = (TargetRect.right + MenuRect.right) /2;

		int IconsNum = 0;
		int IconStep = (int) (BmpPlay.getWidth() * 1.2);
		if (iconPlay.Show) {
			IconsNum++;
		}
		if (iconRePlay.Show) {
			IconsNum++;
		}
		if (iconMenu.Show) {
			IconsNum++;
		}

		// The first button centre is chosen so the buttons are centred. With 3 buttons and a step
		// of 120, the centres are c-120, c and c+120.
		int IconX = (int) ((TargetRect.right + TargetRect.left)/2 - IconStep*IconsNum/2 + IconStep/2);
		if (iconPlay.Show) {			
			iconPlay.sY = (int) (TargetRect.bottom - ButtonSpace/2);
			iconPlay.sX = IconX;
			IconX += IconStep;
		}
		if (iconRePlay.Show) {
			iconRePlay.sY = (int) (TargetRect.bottom - ButtonSpace/2);
			iconRePlay.sX = IconX;
			IconX += IconStep;
		}
		if (iconMenu.Show) {
			iconMenu.sY = (int) (TargetRect.bottom - ButtonSpace/2);
			iconMenu.sX = IconX;
		}

		if (TargetRect.right - TargetRect.left < BmpPlay.getWidth()*IconsNum*1.2) {
			double center = (TargetRect.left + TargetRect.right)/2;
			TargetRect.left = center - BmpPlay.getWidth()*IconsNum*1.2/2;
			TargetRect.right = BmpPlay.getWidth()*IconsNum*1.2/2 + center;
		}
		
		// The background starts as a point at TargetRect's centre. MoveRect holds each edge's full
		// distance to its target, covered over 1000 animation units.
		if (BackRect == null) {
			BackRect = new FRect();
		}
		BackRect.top = (TargetRect.top + TargetRect.bottom) / 2;
		BackRect.bottom = (TargetRect.top + TargetRect.bottom) / 2;
		BackRect.left = (TargetRect.left + TargetRect.right) / 2;
		BackRect.right = (TargetRect.left + TargetRect.right) / 2;
		if (MoveRect == null) {
			MoveRect = new FRect();
		}
		MoveRect.top = TargetRect.top - BackRect.top;
		MoveRect.bottom = TargetRect.bottom - BackRect.bottom;
		MoveRect.left = TargetRect.left - BackRect.left;
		MoveRect.right = TargetRect.right - BackRect.right;
		
		// Resetting PrevTime keeps the layout time out of the first frame's delta.
		PrevTime = System.currentTimeMillis(); 

		MenuReady = 1;
		CustomIconsReady = 1;
	}
	
	/**
	 * Reverses the background motion so it shrinks back to a point over the next 1000 units.
	 * Letter velocities are left as they are, so the letters keep moving past their targets by the
	 * same distance.
	 */
	private void Explode() {
		MoveRect.top = -MoveRect.top;
		MoveRect.bottom = -MoveRect.bottom;
		MoveRect.left = -MoveRect.left;
		MoveRect.right = -MoveRect.right;
		PrevTime = System.currentTimeMillis(); 
	}
	
	/**
	 * Takes effect at the next Process with LeftTime 0. A running animation finishes first, then
	 * the exit animation plays and the state is cleared.
	 */
	public void DeleteMenu() {
		FlagDelete = 1;
		Status = 2;
		PrevTime = System.currentTimeMillis(); 
	}

	public synchronized void Process() {
		if ((Status == 2) && (LeftTime == 0)) { //Закончили анимацию возврата 2 -> 1
			Status = 1;
			LeftTime = 1000;
			Explode();
			MenuReady = 1;
			soundPool.play(MenuOut, 1, 1, 1, 0, 1);
		} else if ((Status == 1) && (LeftTime == 0)) { //Закончили анимацию выезда 1->0
			if (FlagDelete == 1) {
				Status = 0;
				LeftTime = 0;
				MenuItems = null;
				MenuReady = 0;
				FlagDelete = 0;
				CustomIconsReady = 0;
				iconPlay.Show = false;
				iconRePlay.Show = false;
				iconMenu.Show = false;
				DrawLemons = -1;
			} else {
				Status = 0;
				LeftTime = 1000; //Надо высвечивать 0->2
				Prepare();
				soundPool.play(MenuIn, 1, 1, 1, 0, 1);
			}
		}
		
		long currTime = System.currentTimeMillis();
		// The 1.5 factor speeds every animation up. The result is truncated to int.
		long deltaTime = (int) ((currTime - PrevTime) * 1.5);
		PrevTime = currTime;
		if (LeftTime > 0) {
			LeftTime -= deltaTime;
			// Clamps the final step so the total equals the budget: LeftTime 30 with delta 45
			// gives LeftTime -15, then delta 30.
			if (LeftTime < 0) {
				deltaTime += LeftTime;
				LeftTime = 0;
			}
			
			for (int i = 0; i < MenuItems.length; i++) {
				for (int j = 0; j < MenuItems[i].Letters.length; j++) {
					MenuItems[i].Letters[j].x += MenuItems[i].Letters[j].Vx * deltaTime / 1000;
					MenuItems[i].Letters[j].y += MenuItems[i].Letters[j].Vy * deltaTime / 1000;
				}
				
			}

			BackRect.top += MoveRect.top * deltaTime * 0.001;
			BackRect.bottom += MoveRect.bottom * deltaTime * 0.001;
			BackRect.left += MoveRect.left * deltaTime * 0.001;
			BackRect.right += MoveRect.right * deltaTime * 0.001;
		}
	}

	
	/**
	 * sX,sY are the icon's centre on screen.
	 */
	class cIcon {
		public Bitmap pic;
		public int sX;
		public int sY;
		public boolean Active;
		public boolean Show;
		
	}
	
	/**
	 * -1 in FontSize or FontColor means MenuPaint's value is used.
	 */
	class cMenuItem {
		public cMenuLetter[] Letters;
		public int FontSize;
		public int FontColor;
		public Rect DrawRect;	//рамка элемента меню (нужно для большей позиции двигаться относительно меню)
		public Rect TouchRect;	//рамка для того, чтобы было проще тыкать (чтобы угадать с первого раза)
		public cMenuItem() {
			FontSize = -1;
			FontColor = -1;
		}
	}	

	/**
	 * x,y hold the current baseline position, Tx,Ty the target, and Vx,Vy the distance covered per
	 * 1000 animation units. c is a single character, and w is its measured width.
	 */
	class cMenuLetter {
		int w;
		public float x;
		public float y;
		public float Tx;
		public float Ty;
		public float Vx;
		public float Vy;
		public String c;
	}

	class FRect {
		public double top;
		public double bottom;
		public double left;
		public double right;
	}	
	
	class cMenuSettings {
		public int Color;
		public int Size;
		
		public cMenuSettings() {
			Color = -1;
			Size = -1;
		}
	}
	
	
	/**
	 * Star supplies the images for the "#" and "@" letters. BackRect must already exist, since the
	 * background is drawn even when no menu is ready.
	 */
	public synchronized void Draw (Canvas canvas, Bitmap Star) {
		DrawFlag = 1;

		if (BackRectPaint == null) {
			BackRectPaint = new Paint();
			BackRectPaint.setColor(Color.rgb(0,128,255));
			BackRectPaint.setAlpha(100);
		}
		Rect DR = new Rect();
		DR.top = (int)BackRect.top;
		DR.bottom = (int)BackRect.bottom;
		DR.left = (int)BackRect.left;
		DR.right = (int)BackRect.right;

		canvas.drawRect(DR, BackRectPaint);

		if (MenuReady != 0) {
		
			for (int i = 0; i < MenuItems.length; i++) {
				Paint p = new Paint(MenuPaint);
				if (MenuItems[i].FontSize != -1) {
					p.setTextSize(MenuItems[i].FontSize);
				}
				if (MenuItems[i].FontColor != -1) {
					p.setColor(MenuItems[i].FontColor);
				}
				for (int j = 0; j < MenuItems[i].Letters.length; j++) {
					// "#" draws Star scaled to MenuPaint's text size with its top one text size
					// above the baseline, and "@" draws it the same way at alpha 100. Both ignore
					// the item's own size.
					if (MenuItems[i].Letters[j].c.equals("#")) {
		            	Matrix m = new Matrix();
		            	float k = MenuPaint.getTextSize()/Star.getHeight();
		            	m.postScale(k,k);
		            	m.postTranslate(MenuItems[i].Letters[j].x, MenuItems[i].Letters[j].y - MenuPaint.getTextSize());
		            	canvas.drawBitmap(Star, m, null);
					} else
					if (MenuItems[i].Letters[j].c.equals("@")) {
		            	Paint WB = new Paint();
		            	WB.setAlpha(100);
		            	Matrix m = new Matrix();
		            	float k = MenuPaint.getTextSize()/Star.getHeight();
		            	m.postScale(k,k);
		            	m.postTranslate(MenuItems[i].Letters[j].x, MenuItems[i].Letters[j].y - MenuPaint.getTextSize());
		            	canvas.drawBitmap(Star, m, WB);
					} else {
						canvas.drawText(	MenuItems[i].Letters[j].c,
												MenuItems[i].Letters[j].x,
												MenuItems[i].Letters[j].y,
												p);
					}
				}
			}
			// In status 1 the icons shrink from 1 to 0 as LeftTime drains. Otherwise, as after
			// Prepare with status 0 and LeftTime 1000, they grow from 0 to 1.
			float k;
			if (Status == 1) {
				k = LeftTime/1000.0f;
			} else {
				k = (1000-LeftTime)/1000.0f;
			}
			
			if (iconPlay.Show) {
	            Matrix m = new Matrix();
	            // Moving the centre to the origin before scaling makes each icon scale around its
	            // sX,sY centre.
	            m.postTranslate(-iconPlay.pic.getWidth()/2, -iconPlay.pic.getHeight()/2);
	            m.postScale(k, k);
	            m.postTranslate(iconPlay.sX, iconPlay.sY);
	            canvas.drawBitmap(iconPlay.pic, m, null);
			}
			if (iconRePlay.Show) {
	            Matrix m = new Matrix();
	            m.postTranslate(-iconRePlay.pic.getWidth()/2, -iconRePlay.pic.getHeight()/2);
	            m.postScale(k, k);
	            m.postTranslate(iconRePlay.sX, iconRePlay.sY);
	            canvas.drawBitmap(iconRePlay.pic, m, null);
			}
			if (iconMenu.Show) {
	            Matrix m = new Matrix();
	            m.postTranslate(-iconMenu.pic.getWidth()/2, -iconMenu.pic.getHeight()/2);

	            m.postScale(k, k);
	            
	            m.postTranslate(iconMenu.sX, iconMenu.sY);
				canvas.drawBitmap(iconMenu.pic, m, null);
			}
                     
			if ((CustomIcons != null) && (CustomIconsReady == 1)) {
	        	Paint p = new Paint();
	            for (int i = 0; i < CustomIcons.length; i++) {
		            Matrix m = new Matrix();
		            m.postTranslate(-CustomIcons[i].pic.getWidth()/2, -CustomIcons[i].pic.getHeight()/2);
		            m.postScale(k, k);
		            m.postTranslate(CustomIcons[i].sX, CustomIcons[i].sY);
		            // Inactive level icons are drawn dimmed at alpha 100.
		            if (CustomIcons[i].Active) {
		            	p.setAlpha(255);
		            } else {
		            	p.setAlpha(100);
		            }
		            canvas.drawBitmap(CustomIcons[i].pic, m, p);
	            }				
			} 
			// DrawFlag is cleared on both branches, which lets a spinning Prepare or Destroy
			// proceed.
			DrawFlag = 0;
		} else {
			DrawFlag = 0;
		}

	}
}
