/*
 * Runs a touch game where fruits from a 3-by-3 grid are dragged onto one or two pandas whose
 * wishes they must match, with menus and result screens. sendTouchEvent routes input by MainStatus
 * (-1 splash, 0 menu, 1 short freeze, 2 play). Process advances timers, grid refills, wishes and
 * win or loss checks by the time since its previous call, and Draw renders that state. GameField
 * stores a fruit class per cell, with -1 for empty and 100 for the dragged fruit's cell. Level
 * tables are built in code, overlaid from the private file PandaData and rewritten by
 * SaveGameInfo, while NetProcess polls SNet requests.
 */
package ru.jalrebex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Keeps all game state in instance fields that the touch handlers, Process and Draw read and
 * write. The constructor sets gameLoadedStatus last, and a touch or the splash timer can move
 * MainStatus from -1 to 0 only after that.
 */
public class PandaGame {
	// Параметры игры:
	static long minSplashTime = 3000, maxSplashTime = 10000;	//Минимальное и макимальное время загрузочной заставки
	/**
	 * Length of the FlyScore slot array. When every slot is in use, AddScore still adds the points
	 * but shows no popup.
	 */
	static int FlyScoreCount = 10;		//Максимальное число очков, всплывающих на экране одновременно 
	/**
	 * One row of level settings. LoadGameInfo seeds it through SetLevelParam and saved lines
	 * overwrite its fields. SaveGameInfo writes every field except Score1 to Score3, so the star
	 * thresholds always come from the code tables.
	 */
	class cLevelParams {
		// Параметры уровня:
		public int PandasCount;			//Количество пандочек
		public int WishesCount;			//Количество желаний у каждой пандочки 
		public double StartSatisfaction;	//Изначальные значения "мыслительной" шкалы каждой пандочки
		public double SatisfactionSpeed;	//Множитель скорости падения "мыслительной" шкалы каждой пандочки
		public double SatisfactionEat;	//Множитель "радости" при поедании нужного фрукта 
		public int Difficulty;		//Сложность
		public int Open;			//Открыто? 0-нет, 1-да
		public int BestScore;			//Лучший результат игры на уровне
		/**
		 * Must equal KS(BestScore) for SaveGameInfo to write this entry. LoadGameInfo seeds KS(0)
		 * = 3*(0+7)+11 = 32 for every child and normal level.
		 */
		public int KeyScore;			//Для проверки подлинности данных о рекордах 
		/**
		 * In seconds. InitGame copies it into GameIdealTime, which feeds the level-done time bonus
		 * and the colour of the timer in Draw.
		 */
		public int Time;			//Идеальное время прохождения уровня
		public int Score1;			//Рекорд для получения фрукта 1 уровня
		public int Score2;			//Рекорд для получения фрукта 2 уровня
		public int Score3;			//Рекорд для получения фрукта 3 уровня
	};
	/**
	 * State of one SNet request: ID is the handle from StartServerQuery, on stays true while an
	 * answer is awaited, and startTime feeds the 5-second timeout that NetProcess applies to the
	 * id query.
	 */
	class NetQuery {
		int ID;
		boolean on;
		long startTime;
	};
	
	/**
	 * Credits one eaten fruit at the drop point (x, y) and spawns a floating label showing the
	 * gain and the streak multiplier.
	 */
	public void AddScore(int x,int y){
		int ScoreAdd = 3;
		long NowTime = System.currentTimeMillis();			
		long DeltaTime = NowTime - prevScoreTime;
		prevScoreTime = NowTime;
		// Streak rule: a gap of more than 2000 ms since the previous eat resets the multiplier to
		// 1, and otherwise it grows by one. prevScoreTime starts at 0, so the first eat of a
		// session begins at 1.
		if (DeltaTime > 2000) ScoreM = 1; else ScoreM++;
		// A Score that no longer matches its key is dropped to 0 before the new points are added.
		if (KeyScore != KS(Score)){
			Score = 0;
			KeyScore = KS(Score);
		}
		// Gain is 3 × ScoreM. Three eats one second apart give +3, +6 and +9, so Score goes 0 → 3
		// → 9 → 18 and the third label reads +9 (x3).
		Score += ScoreM * ScoreAdd;
		KeyScore = KS(Score);
		// Takes the first free slot. The label starts at the touch point, lives 2 seconds and
		// rises ScreenHeight/8 pixels per second, which is 240 px/s on a 1920-pixel-high screen.
		for (int i=0;i<FlyScoreCount;i++){
			if (FlyScore[i]==null){
				FlyScore[i]=new cFlyScore();
				FlyScore[i].x=x;
				FlyScore[i].y=y;
				FlyScore[i].LifeTime=2;
				FlyScore[i].Text="+"+ScoreM*ScoreAdd;
				if (ScoreM>1) FlyScore[i].Text+=" (x"+ScoreM+")";
				FlyScore[i].FontSize=10;
				FlyScore[i].Speed=ScreenHeight/8;
				break;
			}
		}
	}
	/**
	 * Ages every label by DeltaTime seconds and frees the slot once LifeTime falls below zero;
	 * otherwise it lifts the label by Speed × DeltaTime pixels. Process calls it only while play
	 * is not paused.
	 */
	public void ProcessScore(double DeltaTime){
		for (int i=0;i<FlyScoreCount;i++){
			if (FlyScore[i]!=null){
				FlyScore[i].LifeTime=FlyScore[i].LifeTime-DeltaTime;
				if (FlyScore[i].LifeTime<0) {
					FlyScore[i]=null;
				}else{
					// The cast truncates each step: at Speed 240 and a 0.016 s frame the move is
					// 3.84, so the label rises 3 pixels that frame.
					FlyScore[i].y-=(int)(FlyScore[i].Speed * DeltaTime);
				}
			}
		}
	}
	
	/**
	 * One floating score label. Draw paints it at (x, y) during play and ProcessScore moves it;
	 * LifeTime is in seconds and Speed in pixels per second.
	 */
	class cFlyScore {
		public int x;
		public int y;
		public double LifeTime;
		public String Text;
		public int FontSize;
		public int Speed;
	};
	
	class cPetal {
		// Лепесток: базовая позиция, скорость, поворот и параметры покачивания
		public double x;
		public double y;
		/**
		 * cdx and cdy are the drift per second of the base point x, y in pixels; da is the spin in
		 * degrees per second, added to angle.
		 */
		public double cdx;
		public double cdy;
		public double angle;
		public double da;
		/**
		 * sx and sy are the drawn position. PetalProcessing rebuilds them from x, y plus the sway,
		 * and both the menu touch push and the menu panda's gaze use them.
		 */
		public double sx;
		public double sy;
		/**
		 * LStep is the sway phase in radians and grows by dLStep per second. ampl is the sideways
		 * sway in pixels, and half of it sets the vertical dip.
		 */
		public double LStep;
		public double dLStep;
		public double ampl;
	};
	
	/**
	 * Copied from the canvas by Draw in states -1, 0 and 1. They stay 0 until the first such Draw,
	 * which is why Process waits for ScreenWidth > 0 before building the menu or moving petals.
	 */
	private int ScreenWidth, ScreenHeight;		//Актуальные размеры экрана
	/**
	 * gameSW is the side of the square fruit grid. Draw narrows it from ScreenWidth, and the
	 * one-time fruit rescale waits for it to become positive.
	 */
	private int gameSW, gameSH;			//Размеры игровой области
	private MainActivity ThContext;
	private Resources GameRes;
	private Bitmap

	logoBMP,			//Заставка при загрузке игры
	Fruits3x3[],		//Массив изображений с фруктами
	thinkArea,			//Облако пандочек
	Bamboo,				//Обои
	Flower,				//Последний цветок
	Petal;				//Лепесток
	
	/**
	 * State 1 runs the menu logic in Process while Status0LifeTime counts down, then switches to
	 * 2. sendTouchEvent ignores touches in state 1.
	 */
	private int 
	MainStatus = -1,		//Главный режим игры: -1-Заставка, 0-Меню, 1-Замирание экрана, 2-Геймплей.; 
	MenuStatus,			//Текущий уровень содержимого меню
	CurrLvl,			//Текущий уровень (от 0)
	PandasCount,		//Количество пандочек на поле
	Score,				//Количество баллов 
	KeyScore,			//Ключ для проверки подлинности рекорда
	Difficulty,			//Сложность
	ScoreM,				//Множитель очков за несколько съеденных подряд фруктов 
	FruitCount = 19,	//Количество фруктов и типов желаний. 
	TouchPic,			//Фрукт, который "держит" очередная пандочка
	GamePaused,			//Игра на паузе? 0-нет, 1-да
	FruitPicSize,		//Размер фрукта в пикселях
	FlagScale,			//Флажок, для однократного изменения размера
	SoundNo,			//Звуки
	SoundCoin,			//Звуки
	SoundLaugth,		//Звуки
	TouchStatus,		//Трясем пальцем?
	TouchIndex,			//Откуда мы взяли фрукт
	FieldSize,			//Размер поля в клетках (N на N)
	TouchX,
	TouchY,
	GameOver,			//Завершение игры: 0-игра идет, -1-Gameover, 1-LevelDone!
	GameMode,			//Выбранный режим игры
	LastEated,			//Последний съеденный фрукт
	NextVote;			//Через сколько "request later" просьью выставить оценку 

	/**
	 * Both arrays hold FieldSize² cells indexed i + FieldSize*j, with i the column and j the row.
	 * GameFieldShift is the upward pixel offset of a falling fruit, counted down to 0.
	 */
	private int[] GameField, GameFieldShift;			//массив данных игрового поля и их смещение при отрисовке
	/**
	 * Set once per panda per game, so the laugh sound plays only the first time that panda's
	 * Process returns 2.
	 */
	private boolean[] PandaLaugthed;	//на какой пандочке в данный момент смеемся
	
	private cPanda[] Panda;				//Массив пандочек
	private Handler adv;				//Окошка с рекламой
	
	/**
	 * TouchedInMenu and advTime are millisecond countdowns reduced by Process on every call.
	 * advTime drives the ad show and hide cycle in Draw, and TouchedInMenu drives the menu laugh
	 * cooldown.
	 */
	private long 
	FPSTimeStart, prevTime, prevScoreTime, FPS, FPSCount, advTime,
	TouchedInMenu,		//Анимация прикасания к пандочке
	Status0LifeTime,	//Сколько времени было в нулевом состоянии (для паузы анимации меню в начале игры)
	GameTime,			//Время игры (в милисекундах)
	GameIdealTime,		//Эмпирическое время уровня
	splashCurrTime = 0,	//Время проведенное на заставке
	netID,
	PetalsTimeOut;

	/**
	 * advShow remembers the last message sent through adv, so Draw sends a new one only when the
	 * wanted state differs.
	 */
	private boolean advShow, gameLoadedStatus = false;

	private double ScreenScore;			//Экранное значение количества баллов (округленное значение Score при каждом Drow идет к Score, а не равно ему)
	
	private cLevelParams[] LevelsChild;	//Данные об уровнях для детского режима
	private cLevelParams[] LevelsNormal;//Данные об уровнях для взрослого режима
	private cLevelParams Survival;		//Данные для "выживания"
	
	private SNet netSrv;				//Сервис связи с сервером
	private NetQuery qID, qParent, qSurvival;		//Сосотояние запросов к серверу
	private Paint TextPaint;			//Специальный параметр для отрисовки текста
	private SoundPool soundPool;		//Проигрыватель звуков

	private MediaPlayer MenuTrack;
	private MediaPlayer GameTrack;
	
	/**
	 * Null until Process state 0 builds it once ScreenWidth is known. The same instance then
	 * serves the main menu, level lists, pause and result screens through SetMenu.
	 */
	private cDynamicMenu Menu;
	
	/**
	 * Created by Draw on the first menu frame and driven there every frame. In TouchEventInMenu
	 * its Eat result with class 99 serves as a hit test.
	 */
	private cPanda MenuPanda;			//Пандочка в меню
	
	private cFlyScore[] FlyScore;
	/**
	 * Null between bursts. Petals that fall below the screen become null slots, and when all slots
	 * are null the array is dropped.
	 */
	private cPetal[] iPetals;			//Бонусные лепестки
	
	/**
	 * Shows the rating dialog once progress qualifies: child level 8 or normal level 7 unlocked,
	 * or a survival best above 10000, and no rating recorded yet.
	 */
	private void CheckVoteDialog(){		//Проверяем нужно ли показать окошко с "оцени наш продукт"
		if ((Voted != 1) && ((LevelsChild[7].Open==1) || (LevelsNormal[6].Open==1) || (Survival.BestScore > 10000))){
			if (NextVote > 0) {
				NextVote--;
				SaveGameInfo();
			}
			// NextVote is 0 unless loaded, so the first qualifying call shows the dialog at once.
			// Later sets 2 and Never sets 10, so the dialog returns on the 2nd or the 10th further
			// qualifying call.
			if (NextVote == 0) {
		     	AlertDialog.Builder ad = new AlertDialog.Builder(ThContext);
		    	ad.setTitle(ThContext.getString(R.string.Vote_title));
		    	ad.setMessage(ThContext.getString(R.string.Vote_text));
		    	ad.setPositiveButton(ThContext.getString(R.string.Vote_now), new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int arg1) {
		    	    	Uri address = Uri.parse("https://play.google.com/store/apps/details?id=ru.jalrebex");
		    	    	Intent openlink = new Intent(Intent.ACTION_VIEW, address);
		    	    	ThContext.startActivity(openlink);
		    			// Voted = 1 is saved as "voted yes", and from then on this method does
		    			// nothing.
		    			Voted = 1;					
		    			SaveGameInfo();
		    	    }
		    	});
		    	ad.setNeutralButton(ThContext.getString(R.string.Vote_later), new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int arg1) {
		    	    	NextVote = 2;
		    			SaveGameInfo();
		    	    }
		    	});
		    	ad.setNegativeButton(ThContext.getString(R.string.Vote_never), new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int arg1) {
		    	    	NextVote = 10;
		    			SaveGameInfo();
		    	    }
		    	});
		    	ad.show();
			}
		}
	}
	
	/**
	 * Handles input during play in four modes chosen by GameOver and GamePaused: the loss menu,
	 * the level-done menu, the pause menu, or dragging fruit. Menu item codes come from
	 * Menu.GetTouchItem; only ACTION_DOWN acts in the three menus.
	 */
	private void TouchEventInGame(int tX,int tY,int event){
		int i,j;
		boolean FruitEated;
		int MenuPressed;
		// Loss screen, with GameOver -1.
		if ((GameOver==-1) && (event==MotionEvent.ACTION_DOWN)){
			switch (Menu.GetTouchItem(tX,tY)){
				case 200:
					Menu.Destroy();
					// Item 200 restarts CurrLvl from the table of the current mode: GameMode 0
					// uses LevelsChild, 1 uses LevelsNormal and 2 uses Survival.
					if (GameMode==0) InitGame(LevelsChild[CurrLvl].PandasCount, LevelsChild[CurrLvl].WishesCount, LevelsChild[CurrLvl].StartSatisfaction, LevelsChild[CurrLvl].SatisfactionSpeed, LevelsChild[CurrLvl].SatisfactionEat,LevelsChild[CurrLvl].Difficulty, LevelsChild[CurrLvl].Time);
					if (GameMode==1) InitGame(LevelsNormal[CurrLvl].PandasCount, LevelsNormal[CurrLvl].WishesCount, LevelsNormal[CurrLvl].StartSatisfaction, LevelsNormal[CurrLvl].SatisfactionSpeed, LevelsNormal[CurrLvl].SatisfactionEat,LevelsNormal[CurrLvl].Difficulty, LevelsNormal[CurrLvl].Time);
					if (GameMode==2) {
						InitGame(Survival.PandasCount, Survival.WishesCount, Survival.StartSatisfaction, Survival.SatisfactionSpeed, Survival.SatisfactionEat,Survival.Difficulty, Survival.Time);
						// SetSurvivalMode must follow InitGame, because InitGame replaces every
						// cPanda with a new object.
						for (i=0;i<PandasCount;i++) Panda[i].SetSurvivalMode();
					}
					GamePaused=0;
					// One Process step right away puts new fruit into the top row of the empty
					// grid.
					Process();
					break;
				// Item 300 returns to the main menu and can raise the rating dialog.
				case 300:
					MainStatus=0;
					MenuStatus=0;
					Menu.SetMenu(GameRes.getStringArray(R.array.game_menu));
					CheckVoteDialog();
					break;
				// Items 4 and 5 are the Rank2 and AllRanks lines of the survival result menu. The
				// page opened gets netID and the language string as parameters.
				case 4:
				case 5:
					if (GameMode==2) {
				    	Uri address = Uri.parse("http://games.example/panda-ranks.php?id="+netID+"&lang="+ThContext.getString(R.string.Lang));
				    	Intent openlink = new Intent(Intent.ACTION_VIEW, address);
				    	ThContext.startActivity(openlink);	
					}
			}
		}else{
			// Level-done screen, with GameOver 1.
			if ((GameOver==1) && (event==MotionEvent.ACTION_DOWN)) {
				switch (Menu.GetTouchItem(tX,tY)){
					// Item 100 advances CurrLvl and falls through into 200, so the next level and
					// a replay share the start code. There is no survival branch here, since
					// Process builds the level-done menu only for modes 0 and 1.
					case 100: CurrLvl++;
					case 200: Menu.Destroy();
						if (GameMode==0) InitGame(LevelsChild[CurrLvl].PandasCount, LevelsChild[CurrLvl].WishesCount, LevelsChild[CurrLvl].StartSatisfaction, LevelsChild[CurrLvl].SatisfactionSpeed, LevelsChild[CurrLvl].SatisfactionEat,LevelsChild[CurrLvl].Difficulty, LevelsChild[CurrLvl].Time);
						if (GameMode==1) InitGame(LevelsNormal[CurrLvl].PandasCount, LevelsNormal[CurrLvl].WishesCount, LevelsNormal[CurrLvl].StartSatisfaction, LevelsNormal[CurrLvl].SatisfactionSpeed, LevelsNormal[CurrLvl].SatisfactionEat,LevelsNormal[CurrLvl].Difficulty,LevelsNormal[CurrLvl].Time);
						GamePaused=0;
						Process();
						break;
					case 300:
						MainStatus=0;
						MenuStatus=0;
						CheckVoteDialog();
						Menu.SetMenu(GameRes.getStringArray(R.array.game_menu));
						break;
					// Items 5 and 6 are the Rank1 and AllRanks lines that only the normal-mode
					// result menu contains.
					case 5:
					case 6:
						if (GameMode==1) {
					    	Uri address = Uri.parse("http://games.example/panda-ranks.php?id="+netID+"&lang="+ThContext.getString(R.string.Lang));
					    	Intent openlink = new Intent(Intent.ACTION_VIEW, address);
					    	ThContext.startActivity(openlink);	
						}
					break;
				}
			}else{						//уже геймплей
				if ((GamePaused==1) && (event==MotionEvent.ACTION_DOWN)) {
					MenuPressed=Menu.GetTouchItem(tX,tY);
					switch (MenuPressed){					
						// Items 0 and 100 both resume. Destroying the menu is enough, because the
						// grid, time and score do not advance while paused.
						case 0:
						case 100:
							GamePaused=0;
							Menu.Destroy();
							break;
						case 200:
							Menu.Destroy();
							if (GameMode==0) InitGame(LevelsChild[CurrLvl].PandasCount, LevelsChild[CurrLvl].WishesCount, LevelsChild[CurrLvl].StartSatisfaction, LevelsChild[CurrLvl].SatisfactionSpeed, LevelsChild[CurrLvl].SatisfactionEat,LevelsChild[CurrLvl].Difficulty, LevelsChild[CurrLvl].Time);
							if (GameMode==1) InitGame(LevelsNormal[CurrLvl].PandasCount, LevelsNormal[CurrLvl].WishesCount, LevelsNormal[CurrLvl].StartSatisfaction, LevelsNormal[CurrLvl].SatisfactionSpeed, LevelsNormal[CurrLvl].SatisfactionEat,LevelsNormal[CurrLvl].Difficulty, LevelsNormal[CurrLvl].Time);

							if (GameMode==2) {
								InitGame(Survival.PandasCount, Survival.WishesCount, Survival.StartSatisfaction, Survival.SatisfactionSpeed, Survival.SatisfactionEat,Survival.Difficulty, Survival.Time);
								for (i=0;i<PandasCount;i++) Panda[i].SetSurvivalMode();
							}
							GamePaused=0;
							Process();
							break;
						// Clearing GamePaused here means the next game started from the menu does
						// not begin paused.
						case 300:
							MainStatus=0;
							MenuStatus=0;
							CheckVoteDialog();
							Menu.SetIconButton(false,false,false);
							Menu.SetMenu(GameRes.getStringArray(R.array.game_menu));
							GamePaused=0;
					}					
				}else{
					// A grab needs ACTION_DOWN inside a top square of side ScreenWidth while play
					// is running and not over.
					if ((tX>0) && (tX<ScreenWidth) && (tY>0) && (tY<ScreenWidth) && (event==MotionEvent.ACTION_DOWN) && (GamePaused==0) && (GameOver==0)){
						// Starts at 1000 so that the first cell centre nearer than 1000 pixels
						// becomes the candidate. The loop then keeps the nearest non-empty cell.
						double BestFruit=1000;
						int IndexFruit=-1;
						for (i=0;i<FieldSize;i++) 
							for (j=0;j<FieldSize;j++) 
								if (GameField[i+FieldSize*j]>-1){
									// Cell centre uses the same offsets as Draw: x =
									// (ScreenWidth−gameSW)/2 + FruitPicSize·i + FruitPicSize/2. y
									// = ScreenHeight/20 + FruitPicSize·j − shift + FruitPicSize/2.
									// With a 1080×1920 screen and 336-pixel fruit, cell (1,0) is
									// centred at (540, 264).
									if (Math.sqrt((ScreenHeight/20+FruitPicSize*j-GameFieldShift[i+FieldSize*j]+FruitPicSize/2-tY)*(ScreenHeight/20+FruitPicSize*j-GameFieldShift[i+FieldSize*j]+FruitPicSize/2-tY)+ 
										(FruitPicSize*i+(ScreenWidth-gameSW)/2+FruitPicSize/2-tX)*(FruitPicSize*i+(ScreenWidth-gameSW)/2+FruitPicSize/2-tX)) < BestFruit){
										BestFruit = Math.sqrt((ScreenHeight/20+FruitPicSize*j-GameFieldShift[i+FieldSize*j]+FruitPicSize/2-tY) * (ScreenHeight/20+FruitPicSize*j-GameFieldShift[i+FieldSize*j]+ FruitPicSize/2-tY) + 
												(FruitPicSize*i+(ScreenWidth-gameSW)/2+FruitPicSize/2-tX)*(FruitPicSize*i+(ScreenWidth-gameSW)/2+FruitPicSize/2-tX));
										IndexFruit = i+FieldSize*j;
									}				
							}
						// The touch must land within 0.7 of a fruit's size from the nearest
						// centre, which is 235 pixels for 336-pixel fruit.
						if ((BestFruit < FruitPicSize * 0.7) && (GameField[IndexFruit]>-1)) {
							TouchPic = GameField[IndexFruit];
							// Marker 100 keeps the cell counted as filled, so Process neither
							// refills it nor lets fruit fall into it. Draw paints TouchPic at
							// TouchX, TouchY instead.
							GameField[IndexFruit]=100;
							GameFieldShift[IndexFruit]=0;
							TouchStatus=1;
							TouchIndex=IndexFruit;
							// TouchX and TouchY are the top-left corner of the held bitmap, offset
							// by half a fruit so it sits centred under the finger.
							TouchX=tX-FruitPicSize/2;
							TouchY=tY-FruitPicSize/2;
						}
					}
					// Every panda is told where the held fruit is and which class it is.
					if (event==MotionEvent.ACTION_MOVE){
						if (TouchStatus==1){
							TouchX=tX-FruitPicSize/2;
							TouchY=tY-FruitPicSize/2;
							// On each move every panda receives the finger position and the held
							// class.
							for (i=0;i<PandasCount;i++) Panda[i].SetPointOfAttention(tX,tY,TouchPic);
						}
					}
					// The fruit is offered to each panda. Eat returns 1 when the fruit is taken,
					// -1 when it is refused, and 0 when the drop is outside that panda.
					if ((event==MotionEvent.ACTION_UP) && (TouchStatus==1)){
						// The drag ends here whether or not a panda takes the fruit.
						TouchStatus=0;
						FruitEated=false;
						for (i=0;i<PandasCount;i++) {
							// A panda returning 1 scores at the drop point and frees the source
							// cell for refill. LastEated then costs that class a small weight in
							// the next AddFruit pick.
							int EatResult = Panda[i].Eat(tX,tY,TouchPic);
							if (EatResult == 1){
								AddScore(tX,tY);
								GameField[TouchIndex] = -1;
								FruitEated=true;
								LastEated=TouchPic;
								soundPool.play(SoundCoin, 1, 1,1,0,1);
							} else 
							if (EatResult == -1) 
								soundPool.play(SoundNo, 1, 1,1,0,1);
							//Zero result == panda not here
						}
						// With no taker the fruit goes back to TouchIndex, which Process moves
						// along with the marker when the marker's cell falls a row.
						if (!FruitEated) GameField[TouchIndex]=TouchPic;
					}
				}
			}
		}
	}

	/**
	 * Picks the class for empty cell Ind by scoring all FruitCount classes and taking the highest,
	 * breaking ties at random.
	 */
	private void AddFruit(int Ind){			//Процедура, находящая фрукт, который нужно добавить на экран.
		int i,j;
		int[] FruitToAdd = new int[FruitCount];
		for (i=0;i<FruitCount;i++) FruitToAdd[i]=0; 		//Мы перебираем варианты всех возможных фруктов и засчитываем им очки в зависимости от их желательности для игры. "Чем больше очков, тем весомее фрукт".
		FruitToAdd[LastEated] = -3;							//Не хотим кидать фрукт, который только что съели
		for (i=0;i<FieldSize*FieldSize;i++){
			// Each copy on the field costs 300. With classes 2 and 5 on the field, 7 just eaten
			// and no wish bonus, the scores are −300, −300 and −3, and one of the 16 classes still
			// at 0 wins.
			if ((GameField[i]!=-1) && (GameField[i] !=100)) FruitToAdd[GameField[i]]-=300;				//Если фрукт уже есть где-то на поле, кидать его еще - неинтересно.
			if (GameField[i] == 100)  FruitToAdd[TouchPic]-=300;				//Психанем и считаем, что фрукт, который "держит" в лапке очередная пандочка (просто еще не бросал еще), уже где-то на поле
		}
		boolean FruitFromWish=false;
		if ((Panda.length==1) && (Math.random()>0.8)) FruitFromWish=true;			//Если только одна пандочка на поле, то с вероятностью 20% фрукт кидаем по ее собственному желанию
		if ((Panda.length>1)&&(Math.random()>0.8)) FruitFromWish=true;				//Если несколько пандочек на поле - тоже с вероятностью 20%.
		if (FruitFromWish) {				//Кидаем по желанию.
			for (i=0;i<PandasCount;i++){
				for (j=0;j<Panda[i].WishesCount;j++){
					// A wish adds 100 minus the panda's satisfaction: a panda at 40 adds 60 to its
					// wished class. A wished class already on the field still loses, since −300 +
					// 60 = −240.
					if (Panda[i].wishes[j]>=0) FruitToAdd[Panda[i].wishes[j]]+=100-Panda[i].GetSatisfaction();	//Чем ниже удовлетворенность пандочки, тем весомее ее желание.
				}			
			}
		}
		// Max starts at 0, so a class with exactly 0 points can win when no class gains a wish
		// bonus.
		int Max=0;
		for (i=0;i<FruitCount;i++) if (FruitToAdd[i]>Max) Max=FruitToAdd[i];
		int Winner=-1;
		// Every tied class draws a random number and the largest wins, which makes a uniform
		// choice. The start value below 0 lets the first tied class always take the lead.
		double WinnerLvl=-0.01f;
		for (i=0;i<FruitCount;i++){					//Определитель победителя (класса фрукта, который нужно кинуть).
			if (FruitToAdd[i]==Max){
				double NewLvl=Math.random();	//В случае равного количества очков, выбирается случайный из равных.
				if (NewLvl>WinnerLvl) {
					Winner=i;
					WinnerLvl=NewLvl;
				}
			}
		}
		// Winner stays -1 only if no class reaches Max, and the cell then stays empty for the next
		// Process.
		GameField[Ind] = Winner;
	}
	/**
	 * Keeps each panda's wishes supplied and tunes how many wishes the field can currently satisfy
	 * against Difficulty. Process calls it on every running play step.
	 */
	public void WishGenerator(){
		int i,j,k,IdxPanda=-1,IdxChange=-1;
		int[] CopyGameField;
		// Finds an empty wish slot (-1) among active pandas, keeping the last one in scan order.
		for (i=0;i<PandasCount;i++) if (Panda[i].GetActive()) for (j=0;j< Panda[i].WishesCount;j++) if (Panda[i].wishes[j]==-1){
			IdxPanda=i;
			IdxChange=j;
		}
		// CopyGameField marks cells already matched, so two equal wishes count twice only if the
		// field holds two fruits of that class.
		CopyGameField = new int[FieldSize*FieldSize];
		for (i=0;i<FieldSize*FieldSize;i++) CopyGameField[i]=1; 
		int WishesEqualField=0;		
		for (i=0;i<PandasCount;i++) for (j=0;j< Panda[i].WishesCount;j++)
			for (k=0;k<FieldSize*FieldSize;k++){
				// Each wish claims the first unclaimed cell of its class and stops. A held fruit
				// of that class adds to the count as the scan passes the marker cell.
				if ((GameField[k]!=-1) && (Panda[i].wishes[j]==GameField[k]) && (CopyGameField[k]==1)) {
					CopyGameField[k]=0;
					WishesEqualField++;
					break;
				}else
					if (GameField[k]==100) if (TouchPic==Panda[i].wishes[j]) WishesEqualField++;
			}
		if (IdxPanda==-1) {		//свободных желаний нет: если ни одно желание не совпадает с фруктами на поле, заменяем случайное
			if (WishesEqualField>0) return;
			while ((IdxPanda<0) || (IdxPanda>=Panda.length)) IdxPanda=(int)(Math.random()*Panda.length);		//выбираем случайную пандочку и ее случайное желание
			while ((IdxChange<0) || (IdxChange>=Panda[IdxPanda].WishesCount)) IdxChange=(int)(Math.random()*Panda[IdxPanda].WishesCount);  
			// The cleared wish is refilled later in this same call.
			Panda[IdxPanda].wishes[IdxChange]=-1;
		}
		// Used as a 0/1 flag per class: 1 for classes on the field, excluding the held fruit.
		int[] FruitToAdd = new int[FruitCount];
		for (i=0;i<FruitCount;i++) FruitToAdd[i]=0; 
		for (k=0;k<FieldSize*FieldSize;k++){
			if (GameField[k]!=100) if (GameField[k]!=-1) FruitToAdd[GameField[k]]=1;
		}
		int TermNewWish;
		// TermNewWish picks which flag the new wish must have. With Difficulty 2 and one
		// satisfiable wish, 1 < 2 gives 1, so the new wish is a class now on the field; otherwise
		// it is a class absent from the field.
		if (WishesEqualField<Difficulty) TermNewWish=1; else TermNewWish=0;
		// Classes already wished get the opposite flag, so the new wish never repeats one of them.
		for (i=0;i<PandasCount;i++) for (j=0;j< Panda[i].WishesCount;j++)
			if (Panda[i].wishes[j]>=0) FruitToAdd[Panda[i].wishes[j]]=1-TermNewWish;
		int Winner=-1;
		double WinnerLvl=-0.01f;
		for (i=0;i<FruitCount;i++){
			// Tie-break as in AddFruit: a uniform random pick among classes with the wanted flag.
			if (FruitToAdd[i]==TermNewWish){
				double NewLvl=Math.random();	//В случае равного количества очков, выбирается случайный из равных.
				if (NewLvl>WinnerLvl) {
					Winner=i;
					WinnerLvl=NewLvl;
				}
			}
		}
		// Winner is -1 when no class has the wanted flag, and the slot then stays empty for the
		// next call to retry.
		Panda[IdxPanda].wishes[IdxChange]=Winner;
	}
	
	/**
	 * Score key: 3·(SC+7)+11, so KS(18) = 86 and KS(0) = 32. Score and BestScore are trusted only
	 * while they match their stored key.
	 */
	private int KS(int SC){
		return 3*(SC+7)+11;			//Мы понимаем, что ничего не значим и можем (хотя бы в теории) хранить в поле "на помойку"
	}
	
	/**
	 * Builds default tables for survival and both 12-level modes, then overlays any saved lines
	 * from PandaData. It returns 1 on success and -1 when the file cannot be opened or read; the
	 * constructor ignores the result.
	 */
	private int LoadGameInfo(){
		Survival = new cLevelParams();
		// Survival is open with BestScore 0 but key 0, not KS(0) = 32, so SaveGameInfo skips the
		// survival line until a survival record gives it a matching key.
		SetLevelParam(Survival,2,1,50,1,10,2,1,0,0,0,0,0,0);		
		
		LevelsChild = new cLevelParams[12];
		for (int i=0;i<LevelsChild.length;i++) LevelsChild[i] = new cLevelParams();
		
		// Arguments in order: pandas, wishes per panda, start satisfaction, satisfaction speed,
		// eat factor, Difficulty, open flag, best score, key, ideal seconds, and the three star
		// thresholds. Only level 0 starts open.
		SetLevelParam(LevelsChild[0],1,1,30,1,30,1,1,0,KS(0),10,5,15,25);		
		SetLevelParam(LevelsChild[1],1,2,30,1.5,20,2,0,0,KS(0),10,5,30,45);
		SetLevelParam(LevelsChild[2],2,1,30,1,20,2,0,0,KS(0),50,30,70,150);
		SetLevelParam(LevelsChild[3],2,3,30,1,15,6,0,0,KS(0),70,40,250,400);
		SetLevelParam(LevelsChild[4],2,2,30,1,15,3,0,0,KS(0),100,70,250,400);
		SetLevelParam(LevelsChild[5],1,3,30,1,15,1,0,0,KS(0),70,20,40,80);
		SetLevelParam(LevelsChild[6],1,3,30,1,10,1,0,0,KS(0),100,40,100,150);
		SetLevelParam(LevelsChild[7],2,3,30,1,10,4,0,0,KS(0),70,90,400,800);		
		SetLevelParam(LevelsChild[8],2,1,30,1.5,12,1,0,0,KS(0),100,100,300,600);		
		SetLevelParam(LevelsChild[9],2,2,30,1.5,12,2,0,0,KS(0),100,100,200,300);		
		SetLevelParam(LevelsChild[10],2,3,30,1.5,12,3,0,0,KS(0),100,100,200,500);		
		SetLevelParam(LevelsChild[11],2,3,30,1.5,12,2,0,0,KS(0),100,200,300,500);		
		
		LevelsNormal = new cLevelParams[12];
		for (int i=0;i<LevelsNormal.length;i++) LevelsNormal[i] = new cLevelParams();
		// Same layout as the child table, with faster satisfaction loss (2 or 3) and higher star
		// thresholds.
		SetLevelParam(LevelsNormal[0],1,1,30,2,10,1,1,0,KS(0),15,50,150,210);		
		SetLevelParam(LevelsNormal[1],1,2,30,3,9,2,0,0,KS(0),15,100,200,300);
		SetLevelParam(LevelsNormal[2],2,1,30,2,10,2,0,0,KS(0),25,200,500,950);
		SetLevelParam(LevelsNormal[3],2,3,30,2,9,6,0,0,KS(0),30,500,900,1200);
		SetLevelParam(LevelsNormal[4],2,2,30,2,9,2,0,0,KS(0),50,400,700,1000);
		SetLevelParam(LevelsNormal[5],1,3,30,2,7,1,0,0,KS(0),40,200,500,600);
		SetLevelParam(LevelsNormal[6],1,3,30,2,5,1,0,0,KS(0),60,400,700,1000);
		SetLevelParam(LevelsNormal[7],2,3,30,2,10,4,0,0,KS(0),50,600,1000,1200);		
		SetLevelParam(LevelsNormal[8],2,1,30,3,10,1,0,0,KS(0),75,800,1400,1600);		
		SetLevelParam(LevelsNormal[9],2,2,30,3,12,1,0,0,KS(0),50,500,800,1000);		
		SetLevelParam(LevelsNormal[10],2,3,30,3,12,2,0,0,KS(0),50,500,800,1000);		
		SetLevelParam(LevelsNormal[11],2,3,25,3,12,2,0,0,KS(0),60,500,800,1000);		

		FileInputStream FileStream;
		InputStreamReader isr;
		BufferedReader br;
		try {
			// Opening and closing once checks that the file exists, and a missing file is created
			// empty so the read below finds it.
			ThContext.openFileInput("PandaData").close();
		} catch (FileNotFoundException e) {
			try {
				ThContext.openFileOutput("PandaData", Context.MODE_PRIVATE).close();
			} catch (FileNotFoundException e1) {
			    return -1;
			} catch (IOException e1) {
			    return -1;
			}
		} catch (IOException e) {
		}
		try {
			FileStream = ThContext.openFileInput("PandaData");
		} catch (FileNotFoundException e) {
		    return -1;
		}
		isr = new InputStreamReader(FileStream);
		br = new BufferedReader(isr);
		// Each line is one entry, with space-separated tokens in SaveGameInfo's order.
		try {
			String str = br.readLine();
			while (str != null) {
				int CurPar=0,pos;
				String GameType = null;
				String Arg;
				cLevelParams LvlInfo = null;
				// Only a token followed by a space is consumed, and the last token of a line is
				// left unread. That is why SaveGameInfo ends the netid and voted lines with a
				// space.
				while (str.indexOf(" ") >0){
					pos=str.indexOf(" ");
					Arg=str.substring(0, pos);
					str=str.substring(pos+1);
					// CurPar counts tokens: 0 is the type word, 1 the level index or value, and 2
					// onward the fields in the order written.
					switch (CurPar){					
						case 0:
							GameType = Arg;
							break;
						case 1:
							// For child and normal the index selects the table row; the survival
							// index token is ignored.
							if (GameType.equals("survival")) LvlInfo = Survival;
							if (GameType.equals("child")) LvlInfo = LevelsChild[Integer.parseInt(Arg)];
							if (GameType.equals("normal")) LvlInfo = LevelsNormal[Integer.parseInt(Arg)];
							if (GameType.equals("netid")) netID = Long.parseLong(Arg);
							if (GameType.equals("voted")) if (Arg.equals("yes")) Voted=1; else Voted=0;
							break;
						case 2:
							// A voted line carries NextVote as its third token. For level lines
							// the third token begins the level fields.
							if (GameType.equals("voted")) NextVote=Integer.parseInt(Arg); else LvlInfo.PandasCount = Integer.parseInt(Arg);
							break;
						case 3:
							LvlInfo.WishesCount = Integer.parseInt(Arg);
							break;
						case 4:
							LvlInfo.StartSatisfaction = Double.parseDouble(Arg);
							break;
						case 5:
							LvlInfo.SatisfactionSpeed = Double.parseDouble(Arg);
							break;
						case 6:
							LvlInfo.SatisfactionEat = Double.parseDouble(Arg);
							break;
						case 7:
							LvlInfo.Difficulty = Integer.parseInt(Arg);
							break;
						case 8:
							LvlInfo.Open = Integer.parseInt(Arg);
							break;
						case 9:
							LvlInfo.BestScore = Integer.parseInt(Arg);
							break;
						case 10:
							LvlInfo.KeyScore = Integer.parseInt(Arg);
							break;
						case 11:
							LvlInfo.Time = Integer.parseInt(Arg);
							break;
					}
					CurPar++;
				}
				str = br.readLine();
			}
		} catch (IOException e) {
			return -1;
		} finally {
			try {
				br.close();
			} catch (IOException e) {
			}
		}
		return 1;
	}
	
	/**
	 * Copies the arguments into Lvl; HiScore becomes BestScore and KeyHiScore becomes KeyScore,
	 * and int satisfaction values widen to double.
	 */
	private void SetLevelParam(cLevelParams Lvl,int PandasCount,int WishesCount,int StartSatisfaction,double SatisfactionSpeed,int SatisfactionEat,int Difficulty,int Open,int HiScore,int KeyHiScore,int Time,int Score1,int Score2,int Score3){
			Lvl.PandasCount = PandasCount;
			Lvl.WishesCount = WishesCount;
			Lvl.StartSatisfaction= StartSatisfaction;
			Lvl.SatisfactionSpeed = SatisfactionSpeed;
			Lvl.SatisfactionEat = SatisfactionEat;
			Lvl.Difficulty = Difficulty;
			Lvl.Open=Open;
			Lvl.BestScore=HiScore;
			Lvl.KeyScore=KeyHiScore;
			Lvl.Time=Time;
			Lvl.Score1=Score1;
			Lvl.Score2=Score2;
			Lvl.Score3=Score3;
	}
	/**
	 * Rewrites PandaData in full with one line per level whose key matches, then the netid line
	 * and the vote line. It returns 1, or -1 if opening, writing or closing fails.
	 */
	private int SaveGameInfo(){
		FileOutputStream fOut;
		int Result = 1;
		try {
			// MODE_PRIVATE replaces the whole file, so an entry left unwritten falls back to the
			// code defaults on the next load.
			fOut = ThContext.openFileOutput("PandaData", Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
		    return -1;
		} catch (IOException e) {
		    return -1;
		}
		OutputStreamWriter osw = new OutputStreamWriter(fOut);
		BufferedWriter bw = new BufferedWriter(osw);
		try {
			// A level whose KeyScore does not equal KS(BestScore) is left out, and its progress
			// and record are not kept.
			if (Survival.KeyScore==KS(Survival.BestScore)) //Если ключ не показывает на защиту от дурака
				bw.write("survival 0"+" "+Survival.PandasCount+" "+Survival.WishesCount+" "+Survival.StartSatisfaction+" "+Survival.SatisfactionSpeed+" "+Survival.SatisfactionEat+" "+Survival.Difficulty+" "+Survival.Open+" "+ Survival.BestScore + 
						" "+Survival.KeyScore+" "+Survival.Time+"\n");
			for (int i=0;i<LevelsChild.length;i++)
				if (LevelsChild[i].KeyScore==KS(LevelsChild[i].BestScore))
					bw.write("child "+i+" "+LevelsChild[i].PandasCount+" "+LevelsChild[i].WishesCount+" "+LevelsChild[i].StartSatisfaction+" "+LevelsChild[i].SatisfactionSpeed+" "+LevelsChild[i].SatisfactionEat+" "+LevelsChild[i].Difficulty+" "+LevelsChild[i].Open+" "+ LevelsChild[i].BestScore + 
									" "+LevelsChild[i].KeyScore+" "+LevelsChild[i].Time+"\n");
			for (int i=0;i<LevelsNormal.length;i++)
				if (LevelsNormal[i].KeyScore==KS(LevelsNormal[i].BestScore))
					bw.write("normal "+i+" "+LevelsNormal[i].PandasCount+" "+LevelsNormal[i].WishesCount+" "+LevelsNormal[i].StartSatisfaction+" "+LevelsNormal[i].SatisfactionSpeed+" "+LevelsNormal[i].SatisfactionEat+" "+LevelsNormal[i].Difficulty+" "+LevelsNormal[i].Open+" "+ LevelsNormal[i].BestScore + 
									" "+LevelsNormal[i].KeyScore+" "+LevelsNormal[i].Time+"\n");
			// The trailing space before the newline lets LoadGameInfo consume the id token.
			bw.write("netid "+netID+" \n");
			if (Voted==1) bw.write("voted yes "); else bw.write("voted no "+NextVote+" ");
			// Closing the BufferedWriter first flushes its buffer into the stream before the
			// underlying writer and file are closed.
			bw.close();
		} catch (IOException e) {
			Result = -1;
		}
		try {
			osw.close();
			fOut.close();
		} catch (IOException e) {
			Result = -1;
		}
		return Result;
	}
	
	/**
	 * Starts a "gi" query with no parameters and records the handle and start time for NetProcess
	 * to poll.
	 */
	private void GetNetID(){
		int ID;
		ID=netSrv.StartServerQuery("gi","");
		qID=new NetQuery();
		qID.ID=ID;
		qID.on=true;
		qID.startTime=System.currentTimeMillis();
	}
	
	/**
	 * Sends a score for ranking, or asks for an id instead when netID is 0, in which case this
	 * score is not sent.
	 */
	private void GetNetRank(int mode,int lScore,int lKeyScore){
		if (netID==0) { //нет ИД, нужно получить.
			GetNetID();
		}else{
			String param;
			if (mode==2){
				// Survival format: "2/id/0/score/key". For id 42 and a total of 500 that is
				// 2/42/0/500/1532, since KS(500) = 1532.
				param = "2/"+netID+"/0/"+lScore+"/"+lKeyScore;
				qSurvival = new NetQuery(); 
				qSurvival.ID=netSrv.StartServerQuery("ss",param);
				qSurvival.on=true;
				qSurvival.startTime=System.currentTimeMillis();
			}
			if (mode==1){
				param = "1/"+netID+"/"+CurrLvl+"/"+lScore+"/"+lKeyScore;
				// Normal mode appends the best score and key of all 12 normal levels after the
				// current level's score.
				for (int i1=0;i1<LevelsNormal.length;i1++) param+="/"+LevelsNormal[i1].BestScore+"/"+LevelsNormal[i1].KeyScore;
				qParent = new NetQuery(); 
				qParent.ID=netSrv.StartServerQuery("ss",param);
				qParent.on=true;
				qParent.startTime=System.currentTimeMillis();				
			}	
		}
	}
	
	/**
	 * Checks each pending query once per call and applies the answers: a new netID is saved, and
	 * rank text goes into the open result menu.
	 */
	public void NetProcess(){
		String Answer;
		long Time;
		if ((qID!=null) && (qID.on)) { //Идет ожидание ID с сервера
			if (netSrv.AnswerEnable(qID.ID)){
				qID.on=false;
				Answer=netSrv.GetAnswer(qID.ID);
				// An empty answer leaves netID at 0, and the next GetNetRank then asks for an id
				// again.
				if (!Answer.equals("")) {
					netID = Long.parseLong(Answer.trim());
					SaveGameInfo();				
				}
			}
			// The timeout is checked after the answer, so a reply that arrives in the same call is
			// still used.
			Time=System.currentTimeMillis();
			if (Time-qID.startTime>5*1000){ //Если время выаива ответа превышен - отменяем запрос на сервер и потом попробуем еще.
				qID.on=false;
				netSrv.ClearQuery(qID.ID);
			}
		}
		// The rank queries have no timeout here and stay pending until SNet reports an answer.
		if ((qSurvival!=null) && (qSurvival.on)){
			if (netSrv.AnswerEnable(qSurvival.ID)){
				qSurvival.on=false;
				Answer=netSrv.GetAnswer(qSurvival.ID);
				// Rank text is shown only while the survival loss menu is still up; otherwise the
				// answer is dropped.
				if (!Answer.equals("")) if ((MainStatus==2)&&(GameMode==2)&&(GameOver==-1)){
					// The text is cut or left-padded to exactly 8 characters, so "57" becomes six
					// spaces followed by 57. Item 4 is the Rank2 line built in Process.
					if (Answer.length()>8) Answer=Answer.substring(0,8);
					while (Answer.length()<8) Answer=" "+Answer;
					Menu.ChangeDynamic(Answer,4);
				}
			}
		}
		if ((qParent!=null) && (qParent.on))
			if (netSrv.AnswerEnable(qParent.ID)){
				qParent.on=false;
				Answer=netSrv.GetAnswer(qParent.ID);
				// Item 5 is the Rank1 line of the normal-mode level-done menu.
				if (!Answer.equals("")) if ((MainStatus==2)&&(GameMode==1)&&(GameOver==1)){
					if (Answer.length()>8) Answer=Answer.substring(0,8);
					while (Answer.length()<8) Answer=" "+Answer;
					Menu.ChangeDynamic(Answer,5);
				}				
			}								
	}
	
	/**
	 * Runs the menu's petal bursts. Between bursts it counts PetalsTimeOut down by dT
	 * milliseconds; during a burst it moves every live petal and ends the burst when none remain.
	 */
	private void PetalProcessing(long dT){
		if (iPetals==null){
			PetalsTimeOut-=dT;
			if (PetalsTimeOut<=0){
				// A burst has 15 to 29 petals, because random·15 + 15 lies in [15, 30) and is
				// truncated. All start just above the top edge within ScreenWidth/32 of one random
				// x.
				int i,Count = (int)(Math.random()*15+15);
				int StartX =(int)(Math.random()*ScreenWidth);
				iPetals = new cPetal[Count];
 				for (i=0;i<Count;i++){
					iPetals[i] = new cPetal();
					iPetals[i].x=StartX+Math.random()*(ScreenWidth/16.0f)-ScreenWidth/32.0f;
					iPetals[i].y=-10.0;
					// Sideways drift is up to ±ScreenWidth/32 px/s, and the fall rate is
					// ScreenHeight/20 to 1.5 times that per second: 96 to 144 px/s on a
					// 1920-pixel-high screen.
					iPetals[i].cdx=Math.random()*ScreenWidth / 16 - ScreenWidth / 32.0f;
					iPetals[i].cdy=ScreenHeight / 20.0f * (1 + Math.random()/2);
					iPetals[i].da=Math.random()*360-180;
					iPetals[i].LStep=Math.random()*10; 
					iPetals[i].dLStep=Math.PI/4*Math.random()+Math.PI/4;
					// Sway width runs from ScreenWidth/15 to ScreenWidth/15 + ScreenWidth/10,
					// which is 72 to 180 pixels on a 1080-pixel-wide screen.
					iPetals[i].ampl = Math.random()*ScreenWidth / 10 + ScreenWidth / 15;
				}
			}
		}else{
			boolean end = true;
	 		int i;
	 		for (i=0;i<iPetals.length;i++) if (iPetals[i]!=null) end = false;
			if (end) {
				iPetals = null;
				// The next burst comes 5 to 15 seconds later.
				PetalsTimeOut = 5000 + (long)(Math.random()*10000);
			} else {
		 		for (i=0;i<iPetals.length;i++) if (iPetals[i]!=null){
			 		iPetals[i].x+=iPetals[i].cdx * dT/1000;
			 		iPetals[i].y+=iPetals[i].cdy * dT/1000;
			 		iPetals[i].angle+=iPetals[i].da * dT/1000;
			 		// Drawn position is the base point plus sin(LStep)·ampl sideways and
			 		// |cos(LStep)|·ampl/2 downward, so the petal swings and dips below its path.
			 		iPetals[i].sx = iPetals[i].x+Math.sin(iPetals[i].LStep) * iPetals[i].ampl;
			 		iPetals[i].sy = iPetals[i].y+Math.abs(Math.cos(iPetals[i].LStep)*iPetals[i].ampl/2);
			 		iPetals[i].LStep+=iPetals[i].dLStep * dT / 1000;
			 		// Removal tests the base y, not the drawn sy.
			 		if (iPetals[i].y>ScreenHeight) iPetals[i]=null;
		 		}
			}
		}
	} 
	
	/**
	 * Handles menu input. Any event first pushes nearby petals, then ACTION_DOWN may make the menu
	 * panda laugh and acts on the item chosen in the current MenuStatus.
	 */
	private void TouchEventInMenu(int tX,int tY,int event){
		int i;
		// Petals whose drawn centre is within ScreenWidth/10 of the touch are pushed
		// ScreenWidth/20 directly away: within 108 pixels by 54 pixels on a 1080-pixel-wide
		// screen.
		if (iPetals!=null) {
			for (i=0;i<iPetals.length;i++) if (iPetals[i]!=null){
				double dx = iPetals[i].sx - tX;
				double dy = iPetals[i].sy - tY;
				double Len = Math.sqrt(dx*dx+dy*dy);
				dx = dx / Len;
				dy = dy / Len;
				if (Len < ScreenWidth/10){
			 		iPetals[i].x+=ScreenWidth * dx / 20;
			 		iPetals[i].y+=ScreenWidth * dy / 20;
				}
			}						
		}
		if (event==MotionEvent.ACTION_DOWN){
			// Eat with class 99 serves as a hit test on the menu panda. The 1500 ms cooldown in
			// TouchedInMenu limits how often the laugh sound plays.
			if (MenuPanda.Eat(tX,tY,99)==1)
				if (TouchedInMenu<0){
					MenuPanda.SetPointOfAttention(tX,tY,-1);
					soundPool.play(SoundLaugth, 1, 1,1,0,1);
					TouchedInMenu=1500;
				}
			switch (MenuStatus){
				case 0:
					switch (Menu.GetTouchItem(tX,tY)){
						case 0:
							int LevelCount = 1;
							// LevelCount is the position of the highest open level, not the number
							// of open levels.
							for (i=0;i<LevelsChild.length;i++) if (LevelsChild[i].Open==1) LevelCount=i+1;
							String[] strLvl = new String[1];
							strLvl[0]=ThContext.getString(R.string.levelchoice);
							MenuStatus=5;
					        // Stars per level: 1, 2 or 3 as BestScore reaches Score1, Score2 or
					        // Score3, and 0 below Score1.
					        int[] stars = new int[LevelsChild.length];
					        for (i=0;i<LevelsChild.length;i++) {
					        	if (LevelsChild[i].BestScore>=LevelsChild[i].Score1) stars[i]=1;
					        	if (LevelsChild[i].BestScore>=LevelsChild[i].Score2) stars[i]=2;
					        	if (LevelsChild[i].BestScore>=LevelsChild[i].Score3) stars[i]=3;
					        }
						    Menu.AddLevelsIcon(LevelsChild.length, LevelCount, stars, Fruits3x3[10], ThContext);						    
							Menu.SetIconButton(false, false, true);
							Menu.SetMenu(strLvl);
							break;
						case 1:
							LevelCount=1;
							for (i=0;i<LevelsNormal.length;i++) if (LevelsNormal[i].Open==1) LevelCount=i+1;
							String[] strLvl2 = new String[1];
							strLvl2[0]=ThContext.getString(R.string.levelchoice);
							MenuStatus=6;
					        int[] stars2 = new int[LevelsNormal.length];
					        for (i=0;i<LevelsNormal.length;i++) {
					        	if (LevelsNormal[i].BestScore>=LevelsNormal[i].Score1) stars2[i]=1;
					        	if (LevelsNormal[i].BestScore>=LevelsNormal[i].Score2) stars2[i]=2;
					        	if (LevelsNormal[i].BestScore>=LevelsNormal[i].Score3) stars2[i]=3;
					        }
						    Menu.AddLevelsIcon(LevelsNormal.length, LevelCount, stars2, Fruits3x3[10], ThContext);						    
							Menu.SetIconButton(false, false, true);
							Menu.SetMenu(strLvl2);
							break;
						// Survival starts straight away with CurrLvl 0 and survival settings
						// applied after InitGame.
						case 2:
							Menu.DeleteMenu();
							GameMode=2;
							CurrLvl=0;
							InitGame(Survival.PandasCount, Survival.WishesCount, Survival.StartSatisfaction, Survival.SatisfactionSpeed, Survival.SatisfactionEat,Survival.Difficulty, Survival.Time);
							for (i=0;i<PandasCount;i++) Panda[i].SetSurvivalMode();
							Process();
							// State 1 holds for 1000 ms before play starts.
							MainStatus=1;
							Status0LifeTime=1000;
							break;
						case 3:
							String[] str = new String[2];
							str[0]=ThContext.getString(R.string.quitgame);
							str[1]=ThContext.getString(R.string.returngame);
							Menu.SetMenu(str);
							MenuStatus=4;
							break;
					}
					break;
				// Quit confirmation: item 0 stops the menu music and closes the activity, item 1
				// restores the main menu.
				case 4:
			        switch (Menu.GetTouchItem(tX,tY)){
			            case 0:
			            	MenuTrack.stop();
			            	ThContext.finish();
			        		break;
			            case 1:
			            	Menu.SetMenu(GameRes.getStringArray(R.array.game_menu));
			        		MenuStatus=0;
			        		break;
			        }
					break;
				// Child level list: item 300 goes back, and items 1 to 12 start that level in mode
				// 0.
				case 5:
					int Level = Menu.GetTouchItem(tX,tY);
					if (Level>0){	//Выбран уровень.
						if (Level==300){
							Menu.SetMenu(GameRes.getStringArray(R.array.game_menu));
							MenuStatus=0;
						}else{
							Level = Level - 1;		//пункты уровней в меню нумеруются с 1
							Menu.DeleteMenu();
							GameMode=0;
							CurrLvl=Level;
							InitGame(LevelsChild[Level].PandasCount, LevelsChild[Level].WishesCount, LevelsChild[Level].StartSatisfaction, LevelsChild[Level].SatisfactionSpeed, LevelsChild[Level].SatisfactionEat,LevelsChild[Level].Difficulty, LevelsChild[Level].Time);
							Process();
							// The menu is deleted before the freeze, so the grid and pandas show
							// for a second before touches reach the game.
							MainStatus=1;
							Status0LifeTime=1000;
						}
					}
					break;
				// Normal level list, handled like the child list but in mode 1.
				case 6:
					Level = Menu.GetTouchItem(tX,tY);
					if (Level>0){	//Выбран уровень.
						if (Level==300){
							Menu.SetMenu(GameRes.getStringArray(R.array.game_menu));
							MenuStatus=0;
						}else{
							Level = Level - 1;		//пункты уровней в меню нумеруются с 1
							Menu.DeleteMenu();
							GameMode=1;
							CurrLvl=Level;
							InitGame(LevelsNormal[Level].PandasCount, LevelsNormal[Level].WishesCount, LevelsNormal[Level].StartSatisfaction, LevelsNormal[Level].SatisfactionSpeed, LevelsNormal[Level].SatisfactionEat,LevelsNormal[Level].Difficulty, LevelsNormal[Level].Time);
							Process();
							MainStatus=1;
							Status0LifeTime=1000;
						}
					}
					break;
			}
		}
	}
	
	/**
	 * Back on the main menu opens the quit prompt, and during running play it opens the pause
	 * menu. In other states, such as the level lists or result screens, it does nothing here.
	 */
	public void BackPressed(){
		String[] str;
		if ((MainStatus==0) && (MenuStatus==0)){
			str=new String[2];
			str[0]=ThContext.getString(R.string.quitgame);
			str[1]=ThContext.getString(R.string.returngame);
			Menu.SetMenu(str);
			MenuStatus=4;
		}
		if ((MainStatus==2) && (GamePaused!=1) && (GameOver==0)){
			str=new String[1];
			str[0]=ThContext.getString(R.string.gamepaused);
			Menu.SetIconButton(true, true, true);
			Menu.SetMenu(str);
			GamePaused = 1;
		}
	}
	
	/**
	 * Pauses whichever track is playing. Process restarts the right one on its next call in state
	 * 0 or 2.
	 */
	public void onStop(){
		if (MenuTrack.isPlaying())MenuTrack.pause();
		if (GameTrack.isPlaying())GameTrack.pause();
	}
	
	/**
	 * Releases both players and the sound pool. After this, Process, Draw and onStop must not run,
	 * because they still call the released players.
	 */
	public void onDestroy(){
		MenuTrack.release();
		GameTrack.release();
		soundPool.release();
	}
	
	/**
	 * Passes the first pointer's position and the raw action to the handler for the current state.
	 * Secondary-finger down and up events carry pointer-specific action codes, so the handlers
	 * match none of their cases.
	 */
	public void sendTouchEvent(MotionEvent event){
		float tX = event.getX(0);
		float tY = event.getY(0);
		switch (MainStatus){
			case -1:
				// A touch leaves the splash as soon as loading is done, without waiting for
				// maxSplashTime.
				if (gameLoadedStatus) MainStatus=0;
				break;
			case 0:
				TouchEventInMenu((int)tX,(int)tY,event.getAction());
				break;
			case 2:
				TouchEventInGame((int)tX,(int)tY,event.getAction());
				break;
		}
	}
	
	/**
	 * Advances the game by the real time since the previous call and returns 1 in every case.
	 * Touch handlers also call it right after InitGame to start filling the new grid.
	 */
	public int Process(){
		boolean PandasGlad,ItsBestScore,NextLvlEnable;
		int i,RP,TimeBonus;
		double dScore;
		String[] str0,str1;
		int PrevBestScore;
		//После отработки всех сигналов, идет переход к дальнейшей отрисовке:
		long now = System.currentTimeMillis();
        // elapsedTime is in seconds; most counters below convert it back to milliseconds.
        double elapsedTime = (now - prevTime)/1000.0;
        prevTime = now;
        
        
        TouchedInMenu-=1000*elapsedTime;
        advTime-=1000*elapsedTime;
        
        if (Menu!=null) Menu.Process();
        // After the menu's step, so that a result menu staged on the previous frame is built
        // before a server answer is written into its rank line.
        NetProcess();
        
        switch (MainStatus){ //Основной автомат-управлятель вывода на экран.
        	// Without a touch, the splash ends by itself once loading is done and maxSplashTime
        	// has passed.
        	case -1:
        		splashCurrTime+=1000 * elapsedTime;
        		if ((gameLoadedStatus)&&(splashCurrTime>maxSplashTime)) MainStatus=0;
        		break;
        	// While the freeze lasts, state 1 falls through into the menu logic, so music and
        	// petals keep running.
        	case 1:
        		Status0LifeTime-=1000*elapsedTime;
        		if (Status0LifeTime<0) {
        			MainStatus=2;
        			break;
        		}
        	case 0:
        		// The menu needs the screen size, so it is built on the first call after Draw has
        		// set ScreenWidth; the swoosh sounds are loaded along with it.
        		if ((Menu==null) && (ScreenWidth>0)){
        	        Menu = new cDynamicMenu();
        	        Menu.SetFont(ThContext);
        	        Rect rect=new Rect(0,0,ScreenWidth,ScreenWidth);
        	        Menu.SetRect(rect);
        	        Menu.SetColor(Color.rgb(0, 255, 64));
        	        Menu.SetSize(ScreenHeight/15);
        	    	int MenuOut=soundPool.load(ThContext, R.raw.swoshout, 1);
        	    	int MenuIn=soundPool.load(ThContext, R.raw.swoshin, 1);
        	        Menu.setMenuSound(soundPool, MenuIn, MenuOut);
        	        Menu.LoadIcons(ThContext.getResources());
        	        Menu.SetMenu(GameRes.getStringArray(R.array.game_menu));
        		}
        		if (Menu != null) {
        			Menu.Process();
        			// Menu music starts and the game track pauses whenever the menu is shown.
        			if (!MenuTrack.isPlaying())MenuTrack.start();
        			if (GameTrack.isPlaying())GameTrack.pause();
        		}
        		if (ScreenWidth>0) PetalProcessing((long)(1000*elapsedTime));
        		break;
        	case 2:
        		// While paused only the pandas are told to pause; time, grid, wishes and score
        		// stay frozen.
        		if (GamePaused==1){
            		for (i=0;i<PandasCount;i++) Panda[i].Pause();
        		}else{
            		if (MenuTrack.isPlaying())MenuTrack.pause();
            		if (GameOver==0){
            			if (!GameTrack.isPlaying())GameTrack.start();
            		} else { 
                		if (GameTrack.isPlaying())GameTrack.pause();
            		}
            		// GameTime stops at the end of a game, so the result screens see the final
            		// time.
            		if (GameOver==0) GameTime+=1000*elapsedTime;
            		// Survival gets harder over time: at 90 s the satisfaction speed is 1 +
            		// 90000/45000 = 3, and pandas have 2 wishes after 60 s and 3 after 120 s.
            		if (GameMode==2){
            			for (i=0;i<PandasCount;i++){
            				Panda[i].SatisfactionSpeed=1+GameTime/45000.0f; //скорость спада удовлетворенности растет на 1 каждые 45 секунд
            				if (GameTime>60*1000) Panda[i].WishesCount=2;
            				if (GameTime>120*1000) Panda[i].WishesCount=3;
            			}            
            		}
        			// Cells are scanned by rising index. An empty top-row cell gets a new fruit
        			// that starts one cell higher, and an empty lower cell takes the fruit above
        			// only once that fruit has settled, so a column drops one row per animation.
        			for (i=0;i<FieldSize*FieldSize;i++) if (GameField[i]==-1){	//Заполнение пустых клеток поля
        				if (i<FieldSize){ //Если это первый ряд
        					AddFruit(i);
        					GameFieldShift[i]=FruitPicSize;
        				}else{
        					if ((GameField[i-FieldSize]!=-1) && (GameFieldShift[i-FieldSize]==0)) {	//опускаем фрукт сверху, если он не находится в анимации передвижения
        						GameField[i]=GameField[i-FieldSize];
        						GameField[i-FieldSize]=-1;
        						GameFieldShift[i]=FruitPicSize;
        						// When the drag marker falls a row, TouchIndex follows it so the
        						// fruit can be returned or freed correctly.
        						if (GameField[i]==100) TouchIndex=i;
        					}
        				}
        			}
        			
        			// A subtraction with a double on an int field truncates: a shift of 336 minus
        			// 336 × 0.016 = 5.376 becomes 330, so a row drop takes a little under one
        			// second.
        			for (i=0;i<FieldSize*FieldSize;i++){
        				if (GameFieldShift[i]!=0) GameFieldShift[i]-=FruitPicSize*elapsedTime; 		//анимируем перемещение всех фруктов на поле
        				if (GameFieldShift[i]<0) GameFieldShift[i]=0;
        			}
        			// PandasGlad stays true only if every panda returns 2 on this step.
        			PandasGlad=true;
        			WishGenerator();
        			for (i=0;i<PandasCount;i++) {
        				RP = Panda[i].Process();
        				// A panda result of 2 counts toward winning, any result below 2 blocks the
        				// win, and −1 ends the game.
        				if (RP==2) if (PandaLaugthed[i]==false)	{
        					PandaLaugthed[i]=true;
        					soundPool.play(SoundLaugth, 1, 1,1,0,1);
        				}        				
        				if (RP<2) PandasGlad=false;
        				// The GameOver check builds the loss menu only once, even if another panda
        				// also returns −1.
        				if ((RP==-1) && (GameOver!=-1)){
        					GameOver=-1;
        					String[] str;
        					if (GameMode<2){ 
        						str = new String[2];
        						str[0]=ThContext.getString(R.string.gameover);
        						str[1]=ThContext.getString(R.string.yourscore)+" "+Score;
        						Menu.SetIconButton(false, true, true);
        						Menu.SetMenu(str);
        						Menu.SetItemFont(1, ScreenHeight/20);
        					}else{
        						// Survival time bonus is one point per 100 ms played: 95 seconds
        						// give 950.
        						TimeBonus=(int)(GameTime/100);
        						str = new String[6];
        						str[0]=ThContext.getString(R.string.yourscore)+" "+Score;
        						str[1]=ThContext.getString(R.string.timebonus)+": "+TimeBonus;
        						str[2]=ThContext.getString(R.string.totalscore)+": "+(Score+TimeBonus);
        						str[3]=ThContext.getString(R.string.hiscore)+": "+Survival.BestScore;
        						str[4]=ThContext.getString(R.string.Rank2);
        						str[5]=ThContext.getString(R.string.AllRanks);
        						boolean NewHiScore=false;
        						// The new survival best is accepted only while Score still matches
        						// KeyScore; it is saved at once.
        						if (Survival.BestScore < Score+TimeBonus){
        							if (KeyScore==KS(Score)){
        								Survival.BestScore = Score+TimeBonus;
        								Survival.KeyScore = KS(Score+TimeBonus);
        								str[3]=ThContext.getString(R.string.newhiscore)+"!";
        								NewHiScore=true;
        								SaveGameInfo();
        							}
        						}
        						Menu.SetIconButton(false, true, true);
        						Menu.SetMenu(str);
        						Menu.SetItemFont(0, ScreenHeight/20);
        						Menu.SetItemFont(1, ScreenHeight/20);
        						Menu.SetItemFont(2, ScreenHeight/20);
        						Menu.SetItemFont(3, ScreenHeight/20);
        						Menu.SetItemFont(4, ScreenHeight/19);
        						Menu.SetItemFont(5, ScreenHeight/19);
        						Menu.SetItemColor(4, Color.rgb(68, 238, 217));
        						Menu.SetItemColor(5, Color.rgb(68, 238, 217));        					
        						if (NewHiScore) Menu.SetItemColor(3, Color.YELLOW);
        						// A total that fails the key check is sent to the server as 0 with
        						// key 0.
        						int TotalScore=0,KeyTotalScore=0;
        						if (KeyScore==KS(Score)){ 
        							TotalScore=TimeBonus+Score;
        							KeyTotalScore=KS(TotalScore);
        						}
        						GetNetRank(2,TotalScore,KeyTotalScore);
        					}
        				}
        			}
        			// Level done: the results menu, unlock, record and save are all handled in
        			// this block, once per game.
        			if ((PandasGlad) && (GameOver!=1)){
        				GameOver=1;
            			ItsBestScore=false;
            			// Bonus = (ideal − seconds)/ideal × Score. With an ideal of 50 s, Score
            			// 120 and 40 s played it is +24, so the total is 144. At 150 s it would be
            			// −240 and is cut to −120 below, giving a total of 0.
            			TimeBonus=(int)((GameIdealTime-GameTime/1000.0f)/GameIdealTime*Score);
            			if (-TimeBonus>Score) TimeBonus = -Score;
            			NextLvlEnable=false;
            			PrevBestScore=0;
            			str0 = new String[5];
            			str0[0]=ThContext.getString(R.string.leveldone);
            			str0[1]=ThContext.getString(R.string.timebonus)+": "+TimeBonus;
            			str0[2]=ThContext.getString(R.string.yourscore)+": "+(Score+TimeBonus);
            			str0[3]="";
            			str0[4]="@ @ @";
    					str1 = new String[7];
    					str1[0]=ThContext.getString(R.string.leveldone);
    					str1[1]=ThContext.getString(R.string.timebonus)+": "+TimeBonus;
    					str1[2]=ThContext.getString(R.string.yourscore)+": "+(Score+TimeBonus);	
    					str1[3]="";
	    				str1[4]="@ @ @";
	    				str1[5]=ThContext.getString(R.string.Rank1);
    					str1[6]=ThContext.getString(R.string.AllRanks);
    						
        			switch (GameMode){
		            		case 0:
		            			// Finishing any level but the last unlocks the next one and
		            			// enables the next-level choice.
		            			if (CurrLvl!=LevelsChild.length-1){
		            				LevelsChild[CurrLvl+1].Open=1;
		            				NextLvlEnable=true;
				        		}
		            			if (LevelsChild[CurrLvl].BestScore < Score+TimeBonus) {
		            				if (KeyScore==KS(Score)){
		            					LevelsChild[CurrLvl].BestScore = Score+TimeBonus;
		            					LevelsChild[CurrLvl].KeyScore = KS(Score+TimeBonus);
		            					ItsBestScore=true;		            				
				            		}
		            			}else PrevBestScore=LevelsChild[CurrLvl].BestScore;
		            			
		            			// Each threshold reached turns one more '@' in the rating line
		            			// into '#'.
		            			if (Score+TimeBonus>=LevelsChild[CurrLvl].Score1) str0[4]="#  @  @";
		            			if (Score+TimeBonus>=LevelsChild[CurrLvl].Score2) str0[4]="#  #  @";
		            			if (Score+TimeBonus>=LevelsChild[CurrLvl].Score3) str0[4]="#  #  #";
		            			
		            			if (ItsBestScore) str0[3]=ThContext.getString(R.string.newhiscore)+"!"; else str0[3]=ThContext.getString(R.string.hiscore)+": "+PrevBestScore;
		            			break;
		            		case 1:
		            			if (CurrLvl!=LevelsNormal.length-1){
		            				LevelsNormal[CurrLvl+1].Open=1;
		            				NextLvlEnable=true;
		            			}
		            			if (LevelsNormal[CurrLvl].BestScore < Score+TimeBonus){
		            				if (KeyScore==KS(Score)){
		            					LevelsNormal[CurrLvl].BestScore = Score+TimeBonus;
		            					LevelsNormal[CurrLvl].KeyScore = KS(Score+TimeBonus);
		            				}
		            				ItsBestScore=true;
		            			}else PrevBestScore=LevelsNormal[CurrLvl].BestScore;

		            			if (Score+TimeBonus>=LevelsNormal[CurrLvl].Score1) str1[4]="#  @  @";
		            			if (Score+TimeBonus>=LevelsNormal[CurrLvl].Score2) str1[4]="#  #  @";
		            			if (Score+TimeBonus>=LevelsNormal[CurrLvl].Score3) str1[4]="#  #  #";
		            			
		            			if (ItsBestScore) str1[3]=ThContext.getString(R.string.newhiscore)+"!"; else str1[3]=ThContext.getString(R.string.hiscore)+": "+PrevBestScore;
		            			break;
		            	}
    					// Saves both the unlock and any new record.
    					SaveGameInfo();
    					Menu.SetIconButton(NextLvlEnable, true, true);
    					if (GameMode==0) Menu.SetMenu(str0); 
    					if (GameMode==1) Menu.SetMenu(str1);
    					Menu.SetItemFont(1, ScreenHeight/20);
    					Menu.SetItemFont(2, ScreenHeight/20);
    					Menu.SetItemFont(3, ScreenHeight/20);
    					if (GameMode==1){
	    					Menu.SetItemFont(5, ScreenHeight/19);
	    					Menu.SetItemFont(6, ScreenHeight/19);
	    					Menu.SetItemColor(5, Color.rgb(68, 238, 217));
	    					Menu.SetItemColor(6, Color.rgb(68, 238, 217));
    					}
	    				if (ItsBestScore) Menu.SetItemColor(3, Color.YELLOW);
    					
            			// Only normal mode submits a level score for ranking, with zeros when the
            			// key check fails.
            			if (GameMode==1) {
            				int TotalScore=0,KeyTotalScore=0;
            				if (KeyScore==KS(Score)){ 
            					TotalScore=TimeBonus+Score;
            					KeyTotalScore=KS(TotalScore);
            				}
        					GetNetRank(1,TotalScore,KeyTotalScore);
        				}
        			}
        			ProcessScore(elapsedTime);

        			// The shown score approaches Score at twice the gap per second: with a gap of
        			// 30 and a 0.016 s step it rises 0.96.
        			dScore=(Score-ScreenScore)*2*elapsedTime;
        			// A positive step below 0.01 becomes 1, so the last fraction closes at once.
        			// With a gap of 0.3 the step of 0.0096 becomes 1, the shown value passes Score
        			// by 0.7, and further steps are 0.
        			if (dScore<=0) dScore=0; else if (dScore<0.01) dScore=1;
        			ScreenScore+=dScore; 
        		}
        		break;
        }
        return 1;
	}

	/**
	 * Resets score, grid and pandas for a new game with the given level settings. GameMode must be
	 * set before the call, because child mode is applied to the new pandas here.
	 */
	private void InitGame(int iPandasCount,int iWishesCount,double iSatisfactionStart,double iSatisfactionSpeed,double iSatisfactionEat,int iDifficulty,int iTime){
		int i;
		PandasCount=iPandasCount;
		Difficulty=iDifficulty;
		GameIdealTime=iTime;
		Score=0;
		KeyScore = KS(Score);
		ScreenScore=0;
		ScoreM=1;
		// The grid is fixed at 3×3, which matches the gameSW/3 cell size used by Draw and the hit
		// test.
		FieldSize = 3;
		Panda = new cPanda[PandasCount];
		PandaLaugthed = new boolean[PandasCount];
		for (i=0;i<PandasCount;i++) {
			Panda[i] = new cPanda();	
			if (GameMode==0) Panda[i].SetChildMode();
			PandaLaugthed[i]=false;
		}

		// Pandas share the area below the grid, from gameSW + ScreenHeight/20 to the bottom: one
		// panda gets the full width and two get half each. setRect must precede Init.
		switch (PandasCount){
			case 1: 
				Panda[0].setRect(0,gameSW+ScreenHeight/20,ScreenWidth,ScreenHeight,thinkArea);
				break;
			case 2:
				Panda[0].setRect(0,gameSW+ScreenHeight/20,ScreenWidth/2,ScreenHeight,thinkArea);
				Panda[1].setRect(ScreenWidth/2,gameSW+ScreenHeight/20,ScreenWidth,ScreenHeight,thinkArea);
				break;
		}
		for (i=0;i<PandasCount;i++) Panda[i].Init(iSatisfactionStart,iSatisfactionSpeed,iWishesCount,FruitCount,iSatisfactionEat);
		GameField = new int[FieldSize*FieldSize];
		GameFieldShift = new int[FieldSize*FieldSize];
		GameOver=0;
		// Every cell starts empty, and Process fills them over the next steps.
		for (i=0;i<FieldSize*FieldSize;i++) {
		    GameField[i]=-1;
		    GameFieldShift[i]=0;
		}
	    GameTime=0;
	}
	
	/**
	 * Loads bitmaps, sounds, music, font and saved data, then starts an id request if none was
	 * saved. The field assignments below rely on this order.
	 */
	public PandaGame (Resources resources, MainActivity context){
		logoBMP = BitmapFactory.decodeResource(resources, R.drawable.load);
		
		Fruits3x3 = new Bitmap[FruitCount];
		Fruits3x3[0] = BitmapFactory.decodeResource(resources, R.drawable.fruit1);						//- Класс 0 - Арбуз
		Fruits3x3[1] = BitmapFactory.decodeResource(resources, R.drawable.fruit2);						//- Класс 1 - Банан
		Fruits3x3[2] = BitmapFactory.decodeResource(resources, R.drawable.fruit3);						//- Класс 2 - Виноград
		Fruits3x3[3] = BitmapFactory.decodeResource(resources, R.drawable.fruit4);						//- Класс 3 - Гранат
		Fruits3x3[4] = BitmapFactory.decodeResource(resources, R.drawable.fruit5);						//- Класс 4 - Груша
		Fruits3x3[5] = BitmapFactory.decodeResource(resources, R.drawable.fruit6);						//- Класс 5 - Дыня
		Fruits3x3[6] = BitmapFactory.decodeResource(resources, R.drawable.fruit7);						//- Класс 6 - Ежевика
		Fruits3x3[7] = BitmapFactory.decodeResource(resources, R.drawable.fruit8);						//- Класс 7 - Киви
		Fruits3x3[8] = BitmapFactory.decodeResource(resources, R.drawable.fruit9);						//- Класс 8 - Малина
		Fruits3x3[9] = BitmapFactory.decodeResource(resources, R.drawable.fruit10);						//- Класс 9 - Персик
		Fruits3x3[10] = BitmapFactory.decodeResource(resources, R.drawable.fruit11);						//- Класс 10 - Помидор
		Fruits3x3[11] = BitmapFactory.decodeResource(resources, R.drawable.fruit12);						//- Класс 11 - Слива
		Fruits3x3[12] = BitmapFactory.decodeResource(resources, R.drawable.fruit13);						//- Класс 12 - Хурма
		Fruits3x3[13] = BitmapFactory.decodeResource(resources, R.drawable.fruit14);						//- Класс 13 - Фейхоа
		Fruits3x3[14] = BitmapFactory.decodeResource(resources, R.drawable.fruit15);						//- Класс 14 - Цитрус
		Fruits3x3[15] = BitmapFactory.decodeResource(resources, R.drawable.fruit16);						//- Класс 15 - Яблоко
		Fruits3x3[16] = BitmapFactory.decodeResource(resources, R.drawable.fruit17);						//- Класс 16 - Абрикос
		Fruits3x3[17] = BitmapFactory.decodeResource(resources, R.drawable.fruit18);						//- Класс 17 - Гранат
		Fruits3x3[18] = BitmapFactory.decodeResource(resources, R.drawable.fruit19);						//- Класс 18 - Виноград
		
		thinkArea = BitmapFactory.decodeResource(resources, R.drawable.think);
		Bamboo = BitmapFactory.decodeResource(resources, R.drawable.bambuk);
		Flower = BitmapFactory.decodeResource(resources, R.drawable.flw);
		Petal = BitmapFactory.decodeResource(resources, R.drawable.lep);
		
		// This first size comes from the bitmap; Draw rescales every fruit to gameSW/3 once the
		// grid size is known.
		FruitPicSize = Fruits3x3[0].getWidth();

		// Indexes 0 to 9 are the body, head, eye, right hand, left hand, four mouth or face images
		// and a tear, passed to each cPanda's Draw.
		PandaParts = new Bitmap[10];
    	PandaParts[0] = BitmapFactory.decodeResource(resources, R.drawable.body);
    	PandaParts[1] = BitmapFactory.decodeResource(resources, R.drawable.head);
    	PandaParts[2] = BitmapFactory.decodeResource(resources, R.drawable.eye);
    	PandaParts[3] = BitmapFactory.decodeResource(resources, R.drawable.rhand);
    	PandaParts[4] = BitmapFactory.decodeResource(resources, R.drawable.lhand);
    	PandaParts[5] = BitmapFactory.decodeResource(resources, R.drawable.normal);
    	PandaParts[6] = BitmapFactory.decodeResource(resources, R.drawable.sad);
    	PandaParts[7] = BitmapFactory.decodeResource(resources, R.drawable.smile);
    	PandaParts[8] = BitmapFactory.decodeResource(resources, R.drawable.unhappy);
    	PandaParts[9] = BitmapFactory.decodeResource(resources, R.drawable.tear);

    	// Up to 10 streams at once on the music stream; the loaded sound ids are what
    	// soundPool.play receives.
    	soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    	ThContext = context;
    	GameRes=resources;
    	SoundNo=soundPool.load(context, R.raw.no, 1);
    	SoundCoin=soundPool.load(context, R.raw.coin, 1);
    	SoundLaugth=soundPool.load(context, R.raw.laugh, 1);
    	
    	MenuTrack=MediaPlayer.create(context, R.raw.menu);
    	GameTrack=MediaPlayer.create(context, R.raw.china);
    	// The game track plays at 20% volume on both channels, while the menu track keeps full
    	// volume; both loop.
    	GameTrack.setVolume(0.2f, 0.2f);
    	MenuTrack.setLooping(true);
    	GameTrack.setLooping(true);
    	
    	prevTime = System.currentTimeMillis();
    	FPSTimeStart = System.currentTimeMillis();
    	FPSCount=0;
    	Difficulty=1;
    	
     	Typeface mTypeface = Typeface.createFromAsset(ThContext.getAssets(), "fonts/font.ttf");  
    	TextPaint=new Paint();
    	TextPaint.setTypeface(mTypeface);
    	TextPaint.setStrokeWidth(1);
    	TextPaint.setStyle(Paint.Style.FILL);
    	TextPaint.setShadowLayer(5, 3, 3, Color.rgb(100, 100, 100));
    	TextPaint.setAntiAlias(true);
    	
    	FlyScore = new cFlyScore[FlyScoreCount];
    	netID=0; //Пока не знаем, что там с сервером.
    	// LoadGameInfo needs ThContext, set above, and may load netID, so it must run before the
    	// id check below.
    	LoadGameInfo();
		// netSrv must exist before GetNetID, which starts a query on it.
		netSrv = new SNet();
		if (netID==0) {
			GetNetID(); 		//При следующем заходе рекорды будут.
		}
		Menu=null;
		// The first petal burst comes 5 seconds after the menu appears.
		PetalsTimeOut = 5000;
		advTime = 0;
		advShow = true;
		gameLoadedStatus = true; //Игра загружена и бьет копытом, ожидая как к ней прикоснутся
	}
	
	/**
	 * Draw sends show and hide messages through this handler from the first menu frame on, so it
	 * must be set before then.
	 */
	public void SetADVHandler(Handler admob){ adv = admob;}

	/**
	 * Paints the background, then the screen for MainStatus, then the menu overlay. It also runs
	 * the ad show and hide cycle and the frame counter, and updates screen and grid sizes on the
	 * splash and menu screens.
	 */
	public void Draw(Canvas canvas){
		
		int i,j,GameIndex,SplW,SplH;
		if (ScreenWidth>0){
	        SplW = Bamboo.getWidth();								
	        SplH = Bamboo.getHeight();
	        // The background is stretched to the screen when its size differs.
	        if (ScreenWidth == SplW && ScreenHeight == SplH) {
		        canvas.drawBitmap(Bamboo, 0, 0, null);
	        } else {
	            Matrix mB = new Matrix();
	            mB.postScale((float) ScreenWidth / SplW, (float) ScreenHeight / SplH);
	            canvas.drawBitmap(Bamboo, mB, null);
	        }
		}
		// FlagScale makes the rescale happen once: with gameSW 1008 every fruit becomes 336 pixels
		// square, and FruitPicSize is updated to match.
		if ((FlagScale==0) && (gameSW>0)){
			FlagScale=1;
			FruitPicSize = (int)(gameSW / 3.0f);
			for (int f=0;f<FruitCount;f++) Fruits3x3[f]=Bitmap.createScaledBitmap(Fruits3x3[f],FruitPicSize,FruitPicSize,true);
		}
		int FontSize=ScreenHeight/20;
        float k;
		switch (MainStatus){
			case -1:
				ScreenWidth = canvas.getWidth();			//Актуализация размеров экрана
				ScreenHeight = canvas.getHeight();
				if (logoBMP!=null){
					Rect r = new Rect(0, 0, ScreenWidth, ScreenHeight);
					Paint p = new Paint();
					p.setColor(Color.WHITE);
					
					Paint p2 = new Paint();
					p2.setColor(Color.BLACK);
					
					// The black cover fades out over minSplashTime: at 1500 ms of 3000, k = 0.5
					// and its alpha is 127.
					k=(float)splashCurrTime/minSplashTime;
					if (k>1) k=1;
					p2.setAlpha((int)(255-255*k));
					
					canvas.drawRect(r, p);
					canvas.drawBitmap(logoBMP, ScreenWidth/2-logoBMP.getWidth()/2, ScreenHeight/5*2-logoBMP.getHeight()/2, null);
					canvas.drawRect(r, p2);
					
					// Once the fade ends, a prompt appears under the logo: a loading message until
					// gameLoadedStatus is set, then a touch-to-start message.
					if (k>=1){
						Paint tP=new Paint();
						tP.setAntiAlias(true);
						tP.setTextSize(ScreenHeight / 20);
						tP.setColor(Color.GRAY);
						Rect b =new Rect();
						String Message1 = ThContext.getString(R.string.msg_start_loading);
						if (gameLoadedStatus) Message1 = ThContext.getString(R.string.msg_touch_screen);
						tP.getTextBounds(Message1, 0, Message1.length(), b);
						canvas.drawText(Message1, ScreenWidth/2-(b.right-b.left)/2, ScreenHeight / 5 * 2 + logoBMP.getHeight()/2 + ScreenHeight / 20, tP);
					}
				}
				break;
			case 1:
			case 0:
				ScreenWidth = canvas.getWidth();			//Актуализация размеров экрана
				ScreenHeight = canvas.getHeight();
		        gameSW=ScreenWidth;
		        gameSH=ScreenHeight;
		        // Caps the grid at a 420:800 width-to-height ratio. On 1080×1920, 1080·800 exceeds
		        // 1920·420, so gameSW becomes 1920·420/800 = 1008, leaving 36-pixel side borders.
		        if (gameSW*800>gameSH*420) gameSW=gameSH*420/800;
		        if (gameSH*800<gameSH*420) gameSH=gameSW*800/420;

				TextPaint.setTextSize(FontSize*2);
				
				// The menu panda occupies the middle half of the width below the grid and is
				// initialised with satisfaction 99.
				if (MenuPanda==null) {
					MenuPanda = new cPanda();
					MenuPanda.setRect(ScreenWidth/4,gameSW+ScreenHeight/20,ScreenWidth/4*3,ScreenHeight,thinkArea);
					MenuPanda.Init(99,0,5,FruitCount,0);
					MenuPanda.SetDemoMode();
				}
				
				MenuPanda.Process();
				if ((iPetals!=null) && (iPetals[iPetals.length-1]!=null)){  //Дуем на пандочку в меню (если мы видим цветочек)
					MenuPanda.SetPointOfAttention((int)iPetals[iPetals.length-1].sx,(int)iPetals[iPetals.length-1].sy,-1);
				}else if (TouchedInMenu>0) MenuPanda.MouthStatus=7; else {
					MenuPanda.SetPointOfAttention(0,0,0);
					MenuPanda.MouthStatus = 5;
				}
				// Its mouth and gaze follow the last petal while one is alive, the laugh mouth
				// while TouchedInMenu is positive, and a neutral pose otherwise.
				MenuPanda.Draw(canvas, Fruits3x3, PandaParts);
				
				// Each petal is centred on its own origin, rotated by angle and moved to its drawn
				// position.
				if (iPetals!=null) for (i=0;i<iPetals.length;i++) if (iPetals[i]!=null) {
					Matrix m2 = new Matrix(); 
					m2.postTranslate(-Petal.getWidth()/2, -Petal.getHeight()/2);
					m2.postRotate((float) iPetals[i].angle);
					m2.postTranslate((float) iPetals[i].sx,(float) iPetals[i].sy);
					if (i<iPetals.length-3) canvas.drawBitmap(Petal, m2, null); else canvas.drawBitmap(Flower, m2, null); //Последние три лепестка отрисовываются как цветок на экране
				}
				break;
			case 2:
		    	// During play the pandas are drawn first, then a translucent white panel behind
		    	// the grid.
		    	for (i=0;i<PandasCount;i++) Panda[i].Draw(canvas,Fruits3x3,PandaParts);	
				Paint mPaint1=new Paint();
				mPaint1.setStyle(Paint.Style.FILL);
				mPaint1.setColor(Color.WHITE);
				mPaint1.setAlpha(150);
				// Border centres the grid horizontally, and yBorder = ScreenHeight/20 leaves room
				// for the score line above it.
				int Border=(ScreenWidth-gameSW)/2;
				int yBorder=FontSize;
				int Step=gameSW/3;
				canvas.drawRect(Border, 0,ScreenWidth-Border,gameSW+yBorder, mPaint1);
				for (i=0;i<FieldSize;i++)
					for (j=0;j<FieldSize;j++){
						// A falling fruit is drawn GameFieldShift pixels above its cell. The held
						// fruit is drawn at the finger instead of in its cell.
						GameIndex = GameField[i+FieldSize*j];
						if (GameIndex != -1) if (GameIndex != 100){
			        		Matrix mA = new Matrix();
			        		mA.postTranslate(i*Step+Border,j*Step+yBorder-GameFieldShift[i+FieldSize*j]);
			        		canvas.drawBitmap(Fruits3x3[GameIndex], mA, null);
				 		}else {
							canvas.drawBitmap(Fruits3x3[TouchPic], TouchX, TouchY, null);
				 		}
					}
				
		    	if ((GameOver!=0) || (GamePaused==1)) Menu.Draw(canvas, Fruits3x3[10]);	
				
		    	int xOffset=5,yOffset;
		    	Rect rect=new Rect();		
		    	String str;
		    	TextPaint.setTextSize(FontSize);

		    	TextPaint.setColor(Color.GREEN);
		    	
		    	//Отрисовка текущего уровня
		    	str = ThContext.getString(R.string.level)+" "+(CurrLvl+1);
				TextPaint.getTextBounds(str, 0, str.length(), rect);
				yOffset=rect.bottom-rect.top;
				// The level label is skipped in survival, but its width still moves the score text
				// right, so the score keeps its position.
				if (GameMode!=2) canvas.drawText(str,xOffset,yOffset,TextPaint);
				
				xOffset+=rect.right-rect.left+ScreenWidth / 16;
				TextPaint.setColor(Color.rgb(168, 0, 240));
				
				//Отрисовка очков
				str = ThContext.getString(R.string.score)+" "+(int)ScreenScore;
				canvas.drawText(str,xOffset,yOffset,TextPaint);
					
				//Отрисовка времени
				if (GameIdealTime*800>GameTime) TextPaint.setColor(Color.GREEN); else if (GameIdealTime*1000>GameTime) TextPaint.setColor(Color.YELLOW); else TextPaint.setColor(Color.RED);
				
				// The colour picked just above compares milliseconds against GameIdealTime seconds
				// × 800 and × 1000. For an ideal of 50 s the timer is green until 40 s, yellow
				// until 50 s and red after.
				str=GameTime/1000+" "+ThContext.getString(R.string.time);
				TextPaint.getTextBounds(str, 0, str.length(), rect);
				// The time text is right-aligned to the screen edge.
				xOffset=ScreenWidth - rect.right + rect.left;
				canvas.drawText(str,xOffset,yOffset,TextPaint);
				TextPaint.setColor(Color.rgb(168, 0, 240));
				
				// Floating score labels use the current TextPaint size and colour.
				for (i=0;i<FlyScoreCount;i++) if (FlyScore[i]!=null) {
					canvas.drawText(FlyScore[i].Text,FlyScore[i].x,FlyScore[i].y,TextPaint);
				}
				break;
		}
    	if (Menu!=null) Menu.Draw(canvas, Fruits3x3[10]);
	    switch (MainStatus){
	        case 0:
	        case 1:
	        	// In menu states advTime cycles: shown while positive, hidden from 0 down to
	        	// −10000 ms, then reset to 25000. Starting from 0, the first 10 seconds are
	        	// hidden, then 25 s shown and 10 s hidden in turn.
	        	if (advTime>0) {
	        		if (advShow==false) {
		        		advShow=true;
		        	    Message msg = new Message();
		        	    msg.obj="1";		//показать ADV 
		        	    adv.sendMessage(msg);  	
	        		}
	        	}else if (advTime>-10000){
	        		if (advShow==true){
	        			advShow=false;
		        		Message msg = new Message();
		        	    msg.obj="0";		//спрятать ADV
		        	    adv.sendMessage(msg);
	        		}
	        	}else advTime=25000;
	        	break;
	        // During play the ad is hidden while a game runs and shown on the loss and level-done
	        // screens.
	        case 2:
	        	if (GameOver==0){
	        		if (advShow==true){
	        			advShow=false;
		        		Message msg = new Message();
		        	    msg.obj="0";		//спрятать ADV
		        	    adv.sendMessage(msg);
	        		}
	        	}else{
	        		if (advShow==false) {
		        		advShow=true;
		        	    Message msg = new Message();
		        	    msg.obj="1";		//показать ADV 
		        	    adv.sendMessage(msg);  	
	        		}
	        	}
	        	break;
	    }		
    	
    	// FPS is recomputed from frames counted over windows longer than 500 ms: 31 frames in 510
    	// ms give 60.
    	FPSCount++;
    	long FPSTimeDelta = System.currentTimeMillis()-FPSTimeStart;
    	if (FPSTimeDelta>500) {
	    	FPSTimeStart = System.currentTimeMillis();
	    	FPS = FPSCount * 1000 / FPSTimeDelta;
	    	FPSCount =0;
    	}
	    	TextPaint.setTextSize(FontSize);
	    	TextPaint.setColor(Color.GREEN);
	}
	
	/**
	 * Loaded in the constructor and passed to every cPanda's Draw.
	 */
	private Bitmap[] PandaParts;
	/**
	 * Saved as "voted yes" when 1; it then stops CheckVoteDialog from counting down or showing.
	 */
	private int Voted;					//Пользователь оставил оценку
}
