/*
 * Builds a four-tab host whose tabs start a playlist list, an artist library, an all-songs list
 * and a web page, each as an activity from an intent. For each tab, onCreate loads an icon pair
 * from tabIconIds. createTabIcon paints each icon with a caption into a tab-sized bitmap and wraps
 * the two in a selector keyed on the selected state. createTabView puts that selector into an
 * inflated indicator view. The web tab is made current at start, and onTabChanged keeps currentTag
 * on the last other tab chosen.
 */
package jp.co.alvefen.android.music;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import jp.cmbox.sp.music.R;

public class SPModePlayerActivity extends TabActivity implements TabHost.OnTabChangeListener{

	TabHost tabHost = null;
	private TabHost.TabSpec playListTabSpec = null;
	private TabHost.TabSpec artistTabSpec = null;
	private TabHost.TabSpec songsTabSpec = null;
	private TabHost.TabSpec webTabSpec = null;

	String currentTag = null;

	/**
	 * Row k holds the unselected and the selected icon for tab k, in the order the tabs are added:
	 * playlist, artist, songs, web.
	 */
	private static final int[][] tabIconIds = {
		{R.drawable.playlist_tab, R.drawable.playlist_tab_active},
		{R.drawable.artist_tab, R.drawable.artist_tab_active},
		{R.drawable.songs_tab, R.drawable.songs_tab_active},
		{R.drawable.store_tab, R.drawable.player_tab_active},
	};

	private Drawable[] playListIcons = null;
	private Drawable[] artistIcons = null;
	private Drawable[] songsIcons = null;
	private Drawable[] webIcons = null;

	private StateListDrawable playListTabIcon = null;
	private StateListDrawable artistTabIcon = null;
	private StateListDrawable songsTabIcon = null;
	private StateListDrawable webTabIcon = null;

	private View playListTabView = null;
	private View artistTabView = null;
	private View songsTabView = null;
	private View webTabView = null;


	/**
	 * Returns a selector whose unselected image is built from the index-0 entries of icons, titles
	 * and colors and whose selected image comes from the index-1 entries, so each array needs at
	 * least two items. Each image is an imageSize.x by imageSize.y bitmap with the icon centred at
	 * the top and the caption centred along the bottom.
	 */
	private StateListDrawable createTabIcon(Drawable[] icons, String[] titles,IntPair imageSize, int[] colors){

		StateListDrawable tabIcon = new StateListDrawable();
		float textSize = getResources().getDimension(R.dimen.tabwidget_textsize);
		float topMargin = getResources().getDimension(R.dimen.tabwidget_topmargin);
		float bottomMargin = getResources().getDimension(R.dimen.tabwidget_bottommargin);

		for(int i=0; i<2; i++){

			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(colors[i]);
			paint.setAntiAlias(true);
			paint.setTextSize(textSize);

			float width = paint.measureText(titles[i]);
			Paint.FontMetrics metric = paint.getFontMetrics();
			float height = Math.abs(metric.top) + Math.abs(metric.bottom);

			// The icon gets the height left after the caption's line height and both margins: a
			// 100x120 image with a line height of 20 and margins of 5 and 5 leaves a 100x90
			// region.
			Rect	iconRegion	= new Rect(0, 0, imageSize.x, (int)(imageSize.y - height - topMargin - bottomMargin));

			Rect	origRegion	= new Rect(0, 0, icons[i].getIntrinsicWidth(), icons[i].getIntrinsicHeight());

			//描画するアイコンを四角に収めるための調整
			int iconWidth = iconRegion.width();
			// Fits the icon to the region width, then, if too tall, to the region height, keeping
			// the aspect ratio. For a 50x60 icon in 100x90, width 100 gives height 120, which
			// exceeds 90, so height becomes 90 and width 50*90/60 = 75.
			int iconHeight = origRegion.height() * iconWidth / origRegion.width();
			
			if (iconHeight > iconRegion.height())
			{
				iconHeight = iconRegion.height();
				iconWidth = origRegion.width() * iconHeight / origRegion.height();
			}
			
			// Centres the scaled icon horizontally at the top edge; a width of 75 in 100 gives
			// left 12 and right 87 after integer division.
			Rect	destRegion = new Rect(
										(imageSize.x - iconWidth)/2, 
										0, 
										(imageSize.x + iconWidth)/2, 
										iconHeight
										);



			Bitmap bitmap = DRMPlayerApplication.createBitmap(imageSize.x, imageSize.y, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			icons[i].setBounds(destRegion);
			icons[i].draw(canvas);

			// The baseline sits bottomMargin above the bottom edge, and the start x centres the
			// measured text width.
			canvas.drawText(titles[i], (imageSize.x - width) / 2f, imageSize.y - bottomMargin, paint);

			// The two state sets exclude each other, so the selector shows the first bitmap while
			// the tab is not selected and the second while it is.
			if(i == 0){
				tabIcon.addState(new int[]{-android.R.attr.state_selected}, new BitmapDrawable(bitmap));
			}
			else{
				tabIcon.addState(new int[]{ android.R.attr.state_selected}, new BitmapDrawable(bitmap));
			}

		}

		return tabIcon;
	}


	private View createTabView(Drawable icon){

		View tabView = getLayoutInflater().inflate(R.layout.tab_view_layout, null);

		TextView textView = (TextView)tabView.findViewById(R.id.textView1);
		// Hidden so the caption appears only inside the drawn icon.
		textView.setVisibility(View.GONE);

		ImageView imageView = (ImageView)tabView.findViewById(R.id.imageView1);
		imageView.setImageDrawable(icon);

		return tabView;
	}



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        //SPプレイヤーの初期化
        getApplication();
        DRMPlayerApplication.initialize();

		//現在のタブのタグをPlayListにします。
		currentTag = getString(R.string.tabPlayList);

		tabHost = getTabHost();

		// Truncated to whole pixels; the same size is used for all four tabs.
		int imageWidth	= (int)getResources().getDimension(R.dimen.tabwidget_imagewidth);
		int imageHeight	= (int)getResources().getDimension(R.dimen.tabwidget_imageheight);

		IntPair	imageSize = new IntPair(this, imageWidth, imageHeight);


    //プレイリストタブの作成
    //押す前と押したあとのアイコンを作成
    playListTabSpec = tabHost.newTabSpec(getString(R.string.tabPlayList));
    playListIcons = new Drawable[] { getResources().getDrawable(tabIconIds[0][0]), getResources().getDrawable(tabIconIds[0][1]) };
    playListTabIcon = createTabIcon(	playListIcons,
                                new String[]{ getString(R.string.tabPlayList), getString(R.string.tabPlayList) },
                                imageSize,
                                new int[] {
                                  getResources().getColor(R.color.tabwidget_text),
                                  getResources().getColor(R.color.tabwidget_activetext) });
    //アイコンを貼り付けたViewを作成して、Tabに設定
    playListTabView = createTabView(playListTabIcon);
    playListTabSpec.setIndicator(playListTabView);
    playListTabSpec.setContent(new Intent(this, ExistPlayListActivity.class));
    tabHost.addTab(playListTabSpec);


    //アーティストタブの作成
    artistTabSpec = tabHost.newTabSpec(getString(R.string.tabArtist));
    artistIcons = new Drawable[]{ getResources().getDrawable(tabIconIds[1][0]), getResources().getDrawable(tabIconIds[1][1]) };
    artistTabIcon = createTabIcon(	artistIcons,
                            new String[]{ getString(R.string.tabArtist), getString(R.string.tabArtist) },
                            imageSize,
                            new int[] {
                              getResources().getColor(R.color.tabwidget_text),
                              getResources().getColor(R.color.tabwidget_activetext)});
    artistTabView = createTabView(artistTabIcon);
    artistTabSpec.setIndicator(artistTabView);
    artistTabSpec.setContent(new Intent(this, ArtistLibraryActivity.class));
    tabHost.addTab(artistTabSpec);


    //ソングタブの作成
    songsTabSpec = tabHost.newTabSpec(getString(R.string.tabSongs));
    songsIcons = new Drawable[]{getResources().getDrawable(tabIconIds[2][0]), getResources().getDrawable(tabIconIds[2][1])};
    songsTabIcon = createTabIcon(	songsIcons,
                            new String[]{ getString(R.string.tabSongs), getString(R.string.tabSongs) },
                            imageSize,
                            new int[] {
                              getResources().getColor(R.color.tabwidget_text),
                              getResources().getColor(R.color.tabwidget_activetext)});
    songsTabView = createTabView(songsTabIcon);
    songsTabSpec.setIndicator(songsTabView);
    songsTabSpec.setContent(new Intent(this, AllSongsLiblaryActivity.class));
    tabHost.addTab(songsTabSpec);


    //ストアタブの作成
    webIcons = new Drawable[]{ getResources().getDrawable(tabIconIds[3][0]), getResources().getDrawable(tabIconIds[3][1]) };

    // Unlike the other tabs, the web tab shows a different caption in each state: tabWeb when
    // unselected and tabPlayer when selected.
    webTabIcon = createTabIcon(	webIcons,
                            new String[]{ getString(R.string.tabWeb), getString(R.string.tabPlayer)}, 
                            imageSize,
                            new int[] {
                              getResources().getColor(R.color.tabwidget_text),
                              getResources().getColor(R.color.tabwidget_activetext)	});
    webTabView = createTabView(webTabIcon);
    webTabView.setOnTouchListener(new WebTabTouchListener(this));
    webTabSpec = tabHost.newTabSpec(getString(R.string.tabWeb));
    webTabSpec.setIndicator(webTabView);
    webTabSpec.setContent(new Intent(this, WebActivity.class));
    tabHost.addTab(webTabSpec);

        //タブのタグをストアに設定し直します。
        tabHost.setCurrentTabByTag(getString(R.string.tabWeb));

        // Registered only after every tab is added and the web tab is made current, so the
        // switches made while building never reach onTabChanged and currentTag keeps the playlist
        // tag set above.
        tabHost.setOnTabChangedListener(this);
    }

    @Override
    protected void onDestroy(){

    	super.onDestroy();

    	// Drops this activity's references to the tab specs, host, indicator views and drawables,
    	// so it no longer holds the bitmaps drawn in createTabIcon when the collection is
    	// requested below.
    	playListTabSpec = null;
    	artistTabSpec = null;
    	songsTabSpec = null;
    	webTabSpec = null;

    	tabHost = null;

    	playListTabView = null;
    	artistTabView = null;
    	songsTabView = null;
    	webTabView = null;

    	playListTabIcon = null;
    	artistTabIcon = null;
    	songsTabIcon = null;
    	webTabIcon = null;

    	playListIcons = null;
    	artistIcons = null;
    	songsIcons = null;
    	webIcons = null;

    	System.gc();

    }



	@Override
	protected void onStart(){
		super.onStart();
	}


	@Override
	protected void onPause(){
		System.gc();
		super.onPause();
	}


	/**
	 * Left empty without calling super, so a new intent sent to a running instance changes nothing
	 * and getIntent still returns the one that started it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	}



	/**
	 * Selecting the web tab leaves currentTag unchanged, so after a visit to the web tab it still
	 * names the tab shown before.
	 */
	@Override
	public void onTabChanged(String tabId) {

		if	(!tabId.equals(getString(R.string.tabWeb))){
			currentTag = tabId;
		}
	}



}
