package jp.ralrerel.majan43;

import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class MahjongView extends SurfaceView
		implements SurfaceHolder.Callback, Runnable {

	private static final int STATE_GAME=0;
	private static final int STATE_SETTING=3;
	private static final int STATE_Y_N=-10399;
	private static final int STATE_T_N=-10398;

	private static final int HAND_TILE_COLS=10;

	public static GameGraphics painter;
	private GameGraphics drawer;
	private byte pendingFlagByte;
	public int ruleFlags;
	private byte lastKey;
	private String message;
	private byte lastDirection2;
	private byte dealPhaseByte;
	private int animationStep;
	private int backColor;
	private GameImage backButton;
	private boolean canRon2;
	private int helpPage;
	private int actionSeq;
	private int candidateCount;
	private int bestScore2;
	private boolean animating;
	private boolean confirmFlag;
	private boolean inMenu;
	private String inputText;
	private boolean doraEnabled;
	private boolean gameOver2;
	private GameImage tileImage;
	private int altTimer;
	private int activeSeat;
	private boolean isClear;
	private boolean isParent;
	private long startTime;
	private int bubbleX;
	private boolean label7Changed;
	private boolean isNeedRepaint;
	private boolean label8Changed;
	private GameImage chipIcon;
	private byte cpuSpeed;
	private boolean confirmed;
	private boolean hasSelection;
	private int dealerIndex;
	private boolean isTileSelected;
	private boolean emptyWall;
	private boolean label10Changed;
	private GameImage panelImage;
	private boolean reach;
	private int colorIndex;
	private int gameSize;
	private int animOffset;
	private int pendingAction;
	private String titleText;
	private boolean exJustDraw;
	private GameImage backgroundImage;
	private int extraPoints;
	private boolean isSetting;
	private int settingBuff;
	private boolean finished4;
	private int hitokuSeq;
	private int currentSeat;
	private int dealerCount;
	private int[] meldSizes=new int[4];
	private int[] turnSeats=new int[6];
	private int[][] handTiles;
	private int[] discardRiver;
	private int gameState;
	private int[][] handTiles3;
	private int[] handSizes;
	private int[] seatMeld;
	private int[] dataBlock;
	final String[] menuItems;
	private boolean[] calledFlags;
	private int[] buttonX3;
	private int[] buttonY4;
	private int[] choiceX;
	private int[] choiceY;
	private int[] buttonW;
	private int[] buttonH2;
	private int[] buttonId;
	private int[] buttonState;
	private String[] buttonLabels2;
	private String[] buttonHint;
	private int[] mainWall;
	private int emptySeat;

	private void resetState(boolean b)
	{
		int	i;

		loadGameData();

		// A full reset runs when pendingFlagByte is not 1 or when b forces it. The file is cleared
		// and reloaded before defaults are set, so those defaults are what saveGame writes.
		if((pendingFlagByte!=1)||(b))
		{
			clearStorageFile(0,28000,0);
			loadGameData();

			gameSize=3;
			cpuSpeed=3;

			actionSeq=50000;
			bestScore2=50000;

			dataBlock[7]=25000;
			dataBlock[8]=25000;

			saveGame();
			// Setting lastKey to -1 makes the next block run after every full reset.
			lastKey=-1;
		}

		if(lastKey!=1)
		{
			discardRiver[0]=25000;
			discardRiver[1]=50000;
			for(i=0;i<HAND_TILE_COLS;i++)
			{
				handTiles[0][i]=25000;
				handTiles[1][i]=50000;
			}
			saveGame();
		}

		if(lastDirection2!=1)
		{
			if(lastDirection2==1){
				bestScore2=0;
			}
			saveGame();
		}

		if(dealPhaseByte!=1)
		{
			canRon2=false;
			saveGame();
		}
	}

	private void addChoice(int x, int y, int w, int h, int idx)
	{
		String s;

		// Only idx 0 gets the first label; every other idx gets the second.
		s=(idx==0)?("\u306f\u3044"):("\u3044\u3044\u3048");
		// altTimer is the next free slot in the parallel button arrays. The hit area is inset 2 px
		// per side; x=10, w=40 gives a hit rect from 12 with width 36.
		choiceX[altTimer]=x+2;
		choiceY[altTimer]=y+2;
		buttonLabels2[altTimer]=s;
		buttonHint[altTimer]=null;
		buttonW[altTimer]=w-4;
		buttonState[altTimer]=painter.getColor();
		buttonH2[altTimer]=h-4;
		buttonId[altTimer]=idx;

		// When confirmFlag is set, choice 0 gets the yellow frame; otherwise choice 1 does.
		if(((confirmFlag)&&(idx==0))
		|| ((!confirmFlag)&&(idx==1)))
		{
			drawFilledRect(x+1,y+1,buttonW[altTimer]+1,buttonH2[altTimer]+1,Color.rgb(255,255,0));
			drawFilledRect(x,y,buttonW[altTimer]+3,buttonH2[altTimer]+3,Color.rgb(255,255,0));
		}

		altTimer++;

		// The choice is drawn pressed when the hit test at buttonX3[0], buttonY4[0] returns this
		// idx.
		drawEntryById(idx,(findTileAt(buttonX3[0],buttonY4[0],false)==idx));
	}

	private void drawDialog()
	{
		int	w,x,y;

		w=92;
		// The box is placed from handSizes[0] and clamped to x=4. For example, 10 gives
		// 9*16-70=74, and 5 gives -6, which becomes 4.
		x=(handSizes[0]-1)*16-70;
		if(x<4){
			x=4;
		}
		if(animOffset!=0)
		{
			animating=true;
			drawFramedBox(x,176,w,28);
			y=0;
			// Selects a 20 px row of chipIcon. Values 6 and 7 map to rows 6 and 5; any unlisted
			// value uses row 0.
			switch(animOffset)
			{
				case 0x02:y=1;break;
				case 0x03:y=2;break;
				case 0x04:y=3;break;
				case 0x05:y=4;break;
				case 0x06:y=6;break;
				case 0x07:y=5;break;
			}

			drawer.drawRegion(chipIcon,x+20,180,0,y*20,60,20);

			drawer.drawRegion(backButton,x+6,184,0,10,8,12);
		}
		else{
			// Once animOffset returns to 0, the board is redrawn a single time to erase the box.
			if(animating)
			{
				drawBoardAll();
				animating=false;
			}
		}
	}

	private void drawRulesPage()
	{
		clearScreen();

		// The title shows helpPage out of emptySeat. The flag is true only when there is more than
		// one page.
		drawCenteredDialog("\u904a\u3073\u65b9 "+helpPage+"/"+emptySeat,12,(emptySeat>1));

		String s=null;

		s="";
		// A helpPage outside 1 to 6 leaves the body empty.
		switch(helpPage)
		{
			case 1:
			{
				s+="\u25a0\u5b9f\u62264\u4eba\u6253\u3061\u9ebb\u96c0\u306b\u3064\u3044\u3066\n";
				s+="\u5b9f\u62264\u4eba\u6253\u3061\u9ebb\u96c0\u306f\u3001CPU\u304c\u305d\u3053\u305d\u3053\u5f37\u304f\u4eba\u9593\u306b\u8fd1\u3044\u8003\u3048\u3092\u3059\u308b\u305f\u3081\u3001\u3088\u308a\u5b9f\u6226\u306b\u8fd1\u3044\u5f62\u306e\u9ebb\u96c0\u304c\u697d\u3057\u3081\u307e\u3059\u3002\n\n";
				s+="\u5b9f\u6226\u306b\u8fd1\u3044\u9ebb\u96c0\u3092\u697d\u3057\u3080\u305f\u3081\u3001CPU\u306e\u624b\u51fa\u3057\u724c\u3092\u8868\u793a\u3057\u305f\u308a\u3001\u6d41\u5c40\u3067\u4e0d\u8074\u724c\u6642\u306b\u3082\u724c\u3092\u958b\u304f\u3053\u3068\u304c\u53ef\u80fd\u3067\u3059\u3002\n\n";
			}
			break;
			case 2:
			{
				s+="\u25a0\u6240\u6301\u91d1\u306b\u3064\u3044\u3066\n";
				s+="\u3053\u306e\u30b2\u30fc\u30e0\u3067\u306f\u6240\u6301\u91d1\u306e\u6982\u5ff5\u304c\u3042\u308a\u307e\u3059\u3002\n\n";
				s+="\u6240\u6301\u91d1\u306f\u3001\u6700\u521d5\u4e07\u5186\u6301\u3063\u3066\u304a\u308a\u3001\u534a\u8358\u53c2\u52a0\u306b3\u4e07\u5186\uff0b\u624b\u6570\u6599\u304c\u5fc5\u8981\u3068\u306a\u308a\u307e\u3059\u3002\n\n";
				s+="\u534a\u8358\u7d42\u4e86\u5f8c\u306b\u30011\u70b91\u5186\u3068\u3057\u3066\u8cde\u91d1\u3092\u7372\u5f97\u3067\u304d\u307e\u3059\u3002\n\n";
				s+="\u534a\u8358\u306e\u53c2\u52a0\u306b\u5fc5\u8981\u306a\u624b\u6570\u6599\u306f\u3001\u6240\u6301\u91d1\u306b\u6bd4\u4f8b\u3059\u308b\u305f\u3081\u3001\u3042\u308b\u4e00\u5b9a\u4ee5\u4e0a\u306e\u6240\u6301\u91d1\u3092\u7dad\u6301\u3059\u308b\u306e\u306f\u304b\u306a\u308a\u96e3\u3057\u3044\u3067\u3059(\u30c8\u30c3\u30d7\u3092\u53d6\u308b\u3060\u3051\u3067\u306a\u304f\u3001\u5927\u52dd\u304c\u5fc5\u8981\u3068\u306a\u308b)\u3002\n\n";
			}
			break;
			case 3:
			{
				s+="\u25a0\u3053\u306e\u9ebb\u96c0\u3067\u306e\u30eb\u30fc\u30eb\n";
				s+="\u30fb\u55b0\u3044\u65ad\u3001\u5f8c\u4ed8\u3001\u81ea\u6478\u5e73\u548c\u3042\u308a\u3067\u3059\u3002\n";
				s+="\u30fb25000\u70b9\u6301\u3061\u306e30000\u70b9\u8fd4\u3057\u3067\u3059\u3002\n";
				s+="\u30fb\u30c9\u30e9\u306f\u8868\u793a\u724c\u306e\u6b21\u724c\u3067\u3059\u3002\n";
				s+="\u30fb\u88cf\u30c9\u30e9\u3042\u308a\u3001\u69d3\u30c9\u30e9\u3042\u308a\u3001\u69d3\u88cf\u306a\u3057\u3067\u3059\u3002\u30ea\u30fc\u30c1\u304b\u3051\u306a\u304f\u3066\u3082\u548c\u4e86\u308a\u753b\u9762\u3067\u88cf\u30c9\u30e9\u306f\u8868\u793a\u3055\u308c\u307e\u3059\u304c\u3001\u306e\u308a\u307e\u305b\u3093\u3002\n";
				s+="\u30fb\u6771\u5834\u306f\u89aa\u4e0d\u8074\u306f\u89aa\u6d41\u308c\u3001\u5357\u5834\u306f\u9023\u8358\u3067\u3059\u3002\n";
				s+="\u30fb\u4e8c\u98dc\u7e1b\u308a\u3001\u4e5d\u7a2e\u4e5d\u724c\u3001\u6d41\u3057\u6e80\u8cab\u3001\u5341\u4e09\u4e0d\u5854\u3001\u516b\u9023\u8358\u3001\u8cac\u4efb\u6255\u3044\u306f\u306a\u3057\u3001\u5927\u8eca\u8f2a\u3001\u767c\u7121\u3057\u7dd1\u4e00\u8272\u306f\u3042\u308a\u3067\u3059\u3002\n";
				s+="\u30fb\u4e09\u9023\u523b\u3001\u56db\u9023\u523b\u306f\u306a\u3057\u3067\u3059\u3002\n";
				s+="\u30fb\u5f62\u5f0f\u8074\u724c\u3042\u308a\u3001\u632f\u8074\u30ea\u30fc\u30c1\u53ef\u80fd\u3067\u3059\u3002\n";
			}
			break;
			case 4:
			{
				s+="\u30fb\u56db\u6697\u523b\u5358\u9a0e\u3001\u56fd\u58eb\u7121\u53cc13\u9762\u3001\u4e5d\u9023\u5b9d\u706f9\u9762\u5f85\u3061\u3001\u5927\u56db\u559c\u306f\u30c0\u30d6\u30eb\u5f79\u6e80\u3067\u3059\u3002\n";
				s+="\u30fb\u55b0\u3044\u66ff\u3048\u53ef\u80fd\u3001\u30ea\u30fc\u30c1\u306e\u4e00\u767a\u306f\u9cf4\u304b\u308c\u305f\u6642\u70b9\u3067\u306a\u304f\u306a\u308a\u307e\u3059\u3002\n";
				s+="\u30fb\u5834\u306e\u30ea\u30fc\u30c1\u68d2\u306f\u3001\u30ea\u30fc\u30c1\u3092\u304b\u3051\u3066\u548c\u4e86\u3063\u305f\u5834\u5408\u306e\u307f\u3082\u3089\u3048\u307e\u3059\u3002\u305f\u3060\u3057\u3001\u534a\u8358\u6700\u7d42\u5c40\u306e\u5834\u5408\u306f\u3001\u304b\u3051\u306a\u304f\u3066\u3082\u3082\u3089\u3048\u307e\u3059\u3002\n";
				s+="\u30fb\u897f\u5165\u306f\u306a\u3057\u3067\u3059\u3002\n";
				s+="\u30fb\u30c0\u30d6\u30ed\u30f3\u306f\u306a\u3057\u3001\u8fd1\u3044\u65b9\u306e\u3042\u304c\u308a\u306b\u306a\u308a\u307e\u3059\u3002\n";
				s+="\u30fb\u56db\u4eba\u30ea\u30fc\u30c1\u3001\u56db\u98a8\u5b50\u9023\u6253\u3001\u56db\u69d3\u3001\u30c8\u30ea\u30d7\u30eb\u30ed\u30f3\u306f\u5834\u6d41\u308c(\u3084\u308a\u306a\u304a\u3057)\u3067\u3059\u3002\n";
			}
			break;
			case 5:
			{
				s+="\u25a0\u305d\u306e\u4ed6\n";

				s+="\u25cfCPU\u306e\u601d\u8003\n";
				s+="CPU\u306f\u4e00\u822c\u306b\u77e5\u3089\u308c\u3066\u3044\u308b\u9ebb\u96c0\u306e\u6226\u8853\u3001\u4f8b\u3048\u3070\u7b4b\u3084\u30ef\u30f3\u30c1\u30e3\u30f3\u30b9\u3001\u624b\u51fa\u3057\u3068\u30c4\u30e2\u5207\u308a\u306a\u3069\u306f\u3001\u307b\u307c\u5168\u3066\u77e5\u3063\u3066\u3044\u307e\u3059(\u4f7f\u3044\u3053\u306a\u3057\u307e\u3059)\u3002\n\n";
				s+="\u25cf\u5404\u7a2e\u30c7\u30fc\u30bf\n";
				s+="\u5404\u7a2e\u30c7\u30fc\u30bf\u3088\u308a\u69d8\u3005\u306a\u30c7\u30fc\u30bf\u3092\u78ba\u8a8d\u3067\u304d\u307e\u3059\u3002\n\n";
				s+="\u25cf\u66f2\u306b\u95a2\u3057\u3066\n";
				s+="\u9234\u6728\u4e00\u90ce\u69d8\u4f5c\u6210\u306e\u697d\u66f2\u3092\u4f7f\u7528\u3057\u3066\u304a\u308a\u307e\u3059\u3002\n\n";
			}
			break;
			case 6:
			{
				s+="\u25a0\u9ebb\u96c0\u30b7\u30ea\u30fc\u30ba\u3064\u3044\u3066\n";
				s+="Acme\u30b2\u30fc\u30e0\u3067\u306f\u3001\u724c\u4ea4\u63db\u6a5f\u80fd\u3084\u5238\u6a5f\u80fd\u304c\u3042\u308a\u548c\u4e86\u308a\u3084\u3059\u3044\u9ebb\u96c0\u3082\u591a\u304f\u516c\u958b\u3057\u3066\u3044\u307e\u3059\u3002\n\n";
				s+="\u8208\u5473\u306e\u3042\u308b\u65b9\u306f\u3001\u30a2\u30af\u30bb\u30b9\u30ad\u30fc\u3067\u30a2\u30af\u30bb\u30b9\u3057\u3066\u304f\u3060\u3055\u3044\u3002\n\n";
			}
			break;
		}

		drawCenteredText2(s,36,Color.rgb(255,255,255),216);

		return;
	}

	private void drawTextLine(String s, int x, int y, int i, int w)
	{
		drawer.setColor(i);
		drawText(s,x,y,w);
	}

	private String getSideLabel()
	{
		// Bit 4 of ruleFlags chooses between the two labels.
		return ((ruleFlags&4)!=0)?("\u4e0b\u5074"):("\u4e0a\u5074");
	}

	private String getColorName()
	{
		String s;

		// Any colorIndex other than 1 to 3 uses the default name.
		switch(colorIndex)
		{
			case 1:s="\u3000\u9752";break;
			case 2:s="\u3000\u8d64";break;
			case 3:s="\u3000\u7070";break;
			default:
				s="\u3000\u7dd1";
				break;
		}
		return	s;
	}

	private boolean hasTileAt(int t, int n)
	{
		// True if countSameTiles reports t for currentSeat, or if slot n of that seat's handTiles3
		// row holds t.
		return ((countSameTiles(t,currentSeat)>0)||(handTiles3[currentSeat][n]==t));
	}

	// Breaks s into lines no wider than w, keeping trailing punctuation and short numbers together.
	private String wrapText(String s, int w)
	{
		int	i,n,i0,i1;
		int				i3;
		char			c,cc;

		String	s1="";

		i=0;
		i0=0;
		while(i<s.length())
		{
			// A space at the start of a line is dropped by advancing both cursors.
			if(s.charAt(i0)==' '){
				i0++;i++;
			}

			i1=s.indexOf('\n',i0);
			// A segment up to the next newline is kept whole only if it fits in w. Otherwise it is
			// cut by width. i3 holds the newline index, or -1 for a width cut.
			if((i1==-1)||(drawer.stringWidth(s.substring(i0,i1))>w))
			{
				// no newline that fits: cut before the first character that overflows w
				for(;i<s.length();i++)
				{
					if(drawer.stringWidth(s.substring(i0,i+1))>w){
						break;
					}
				}
				i1=i;
				i3=-1;
			}
			else{
				i3=i1;
			}

			// When the rest of s fits, i1 equals s.length() and there is no break character to
			// adjust.
			if(i1<s.length())
			{
				c=s.charAt(i1);
				switch(c)
				{
					// The halfwidth voiced marks, the ideographic comma and full stop, the
					// fullwidth question and exclamation marks and the ellipsis are kept on the
					// current line even past w, so no line starts with one.
					case 0xff9e:
					case 0xff9f:
					case 0x3001:
					case 0x3002:
					case 0xff1f:
					case 0xff01:
					case 0x2026:i1++;break;
					default:
						// move up to five digits of a number onto the next line
						if(Character.isDigit(c))
						{
							// Steps i1 back over at most five digits before the break, so a number
							// cut by the width limit moves whole onto the next line. For example,
							// "...123456" overflowing at '6' ends the line before '2'.
							for(n=5;;n--)
							{
								cc=s.charAt(i1-1);
								if((n==0)||(!Character.isDigit(cc)))break;
								i1--;
							}
						}
						break;
				}
			}

			s1+=s.substring(i0,i1);

			// For a real newline break, skip the '\n' itself so the next line starts after it.
			if(i3!=-1)i1++;

			if(i3==-1){
				s1+="\n";
				// A width cut that lands exactly on a newline consumes it, so no empty line
				// follows.
				if((i1<s.length())&&(s.charAt(i1)=='\n')){
					i0=i1+1;
					i=i1+1;
					continue;
				}
			}
			else
			{
				s1+="\n";
			}

			i0=i1;
			i=i1;
		}

		// Every line in the result, including the last, ends with "\n".
		return	s1;
	}

	private void updateKeyLabels(String s0, String s1, String s2, String s3)
	{
		if((finished4)&&((doraEnabled)||(gameOver2)))
		{
			return;
		}

		if(gameState==-4)
		{
			return;
		}

		// In a menu with bit 2 of ruleFlags set, only the four listed states may change the
		// labels.
		if((!doraEnabled)&&(inMenu)&&((ruleFlags&2)!=0)&&(gameState!=STATE_Y_N)&&(gameState!=STATE_T_N)&&(gameState!=STATE_GAME)&&(gameState!=STATE_SETTING))
		{
			return;
		}

		label7Changed=(updateLabel(7,s0));
		label8Changed=(updateLabel(8,s1));
		confirmed=(updateLabel(9,s2));
		label10Changed=(updateLabel(10,s3));
		// All four labels are updated before any pending draw is flushed.
		flushPendingDraws();
	}

	private void drawBox(int x, int y, int w, int h, int i)
	{
		drawMarker(x,y,w,h,i,0);
	}
}
