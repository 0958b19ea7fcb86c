import fminc.web.FMProFieldNotFoundExcept;
import fminc.web.FMProProxy;
import fminc.web.FMProRequest;
import fminc.web.FMProResponse;
import fminc.web.FMProResponseException;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class FMBanner extends Applet implements Runnable, MouseListener {

	private	int		STP;					// number of seconds an ad is shown before it scrolls away
	private	int		DELAY;					// number of milliseconds between updates.

	private	String	DBNAME;					// database name
	private String	LAYNAME;				// layout name
	private	String	FONT;					// font field name
	private	String	FONTSIZE;				// font size field name
	private	String	COLOR;					// background color field name
	private String	STRINGFIELD;			// string field name
	private	String	URL;					// URL field name
	private String	PICTUREFIELD;			// picture field name

	private	int		currentRecord;			// number of current record

	private int		offset;					// vertical offset of adds (pixels)
	
	private String	adStrings[] = {"", ""};		// text lines for the two ads
	private String	fonts[] = new String[2];		// font names for the two ads
	private int		fontSizes[] = new int[2];		// font sizes for the two ads
	private String	bgColors[] = {"", ""};			// background colors for the two ads
	private String	urls[] = new String[2];			// URLs for the two ads
	private Image	theImages[] = new Image[3];			// pictures for the ads

	private	int		frame;								// current frame number (for animation purposes)
	
	private String	actualURL = new String();			// current URL

	private Font	theFonts[] = new Font[2];

	private	Dimension	offDimension;
	private	Image		offImage;
	private Graphics	offGraphics;
	private	volatile boolean	animate = false;
	private	Thread		animator;
	
	private	String		theOutput = "Error!";
				
	private	FMProRequest	Request;
	private	FMProProxy		proxy;
	private	FMProResponse	response;
		
	// constructor
	public	FMBanner() {
		super();
	}	
	
	private void nextRecord(int i) {
		// this reads the next record in the found set and updates all of the appropriate variables
		
		try {
			Request = new FMProRequest();
		
			Request.setDatabaseName(DBNAME);
			Request.setLayoutName(LAYNAME);
			Request.setAction(1);
			// Two records are fetched so that record 0 fills slot i and record 1's picture is
			// preloaded into slot i + 1; with i = 1 that preload lands in theImages[2].
			Request.setMaxRecords(2);
			Request.setSkipRecords(currentRecord);
			
			response = proxy.processRequest(Request);
			
			adStrings[i]=response.getFieldValue(0,STRINGFIELD)[0];
			fonts[i]=response.getFieldValue(0,FONT)[0];
			try {
				fontSizes[i] = Integer.parseInt(response.getFieldValue(0,FONTSIZE)[0]);
			} catch (NumberFormatException e) {
				// An empty or non-numeric size, as a picture-only ad has, leaves the font unset.
				fontSizes[i] = 0;
			}
			bgColors[i]=response.getFieldValue(0,COLOR)[0];
			urls[i]=response.getFieldValue(0,URL)[0];
			
			if (response.getFieldValue(0,PICTUREFIELD)[0].length() > 0) {
				theImages[i]=proxy.getImage(DBNAME,response.getFieldValue(0,PICTUREFIELD)[0]);
			} else {
				theImages[i]=null;
			}
			
			if (currentRecord < (response.getReturnedCount()-1)) {
				if (response.getFieldValue(1,PICTUREFIELD)[0].length() > 0) {
					theImages[i+1]=proxy.getImage(DBNAME,response.getFieldValue(1,PICTUREFIELD)[0]);
				} else {
					theImages[i+1]=null;
				}
			}
			
			theFonts[i] = new Font(fonts[i],Font.PLAIN,fontSizes[i]);
						
			currentRecord++;
			// Wraps to the first record after the last one, so ads cycle endlessly.
			if (currentRecord >= response.getRecordCount()) {
				currentRecord=0;
			}
		} catch (FMProResponseException e) {
			// On any failure, slot i keeps its previous contents and the next fetch restarts from
			// record 0.
			theOutput = "FMProResponseException: " + e;
			currentRecord = 0;
		} catch (FMProFieldNotFoundExcept e) {
			theOutput = "FMProFieldNotFoundExcept: " + e;
			currentRecord = 0;
		} catch (MalformedURLException e) {
			theOutput = "MalformedURLException: " + e;
			currentRecord = 0;
		} catch (IOException e) {
			theOutput = "IOException: " + e;
			currentRecord = 0;
		}

	}	
		
	public void init() {

		try {
			proxy = new FMProProxy(getDocumentBase());
			addMouseListener(this);
	
			String str = getParameter("FPS");
			int FPS = ( str != null ) ? Integer.parseInt(str) : 24;
			
			str = getParameter("STP");
			STP = ( str != null ) ? Integer.parseInt(str) : 1;
			
			str = getParameter("DATABASENAME");
			DBNAME = ( str != null ) ? str : "FMBanner.fp3";

			str = getParameter("LAYOUTNAME");
			LAYNAME = ( str != null ) ? str : "Data Entry";

			str = getParameter("STRING");
			STRINGFIELD = ( str != null ) ? str : "String";

			str = getParameter("FONT");
			FONT = ( str != null ) ? str : "Font";

			str = getParameter("FONTSIZE");
			FONTSIZE = ( str != null ) ? str : "Size";
	
			str = getParameter("PICTURE");
			PICTUREFIELD = ( str != null ) ? str : "Picture";

			str = getParameter("URL");
			URL = ( str != null ) ? str : "Url";

			str = getParameter("BGCOLOR");
			COLOR = ( str != null ) ? str : "Color";			
			
			// A non-positive FPS falls back to 100 milliseconds per frame.
			DELAY = (FPS > 0 )? 1000 / FPS : 100;
			if (STP < 0) STP=1;
			if (fontSizes[0] < 0) fontSizes[0]=0;
			
			currentRecord = 0;
			// Fills both slots before the first frame is drawn.
			nextRecord(0);
			nextRecord(1);
		} catch(MalformedURLException e) {
		}
	}

	//this method will be called when the page containing this applet becomes
	//the current page. it starts the animation thread.
	public void start() {
		// proxy stays null only if init failed, in which case no animation runs.
		if ( proxy != null ) {
			animator = new Thread(this);
			animate=true;
			animator.start();
		}
	}

	public void run() {
		// A thread that start has replaced leaves the loop, so only one animates.
		while (animate && animator == Thread.currentThread()) {
			long tm = System.currentTimeMillis();
			repaint();
			try {
				// Subtracts the repaint time from DELAY so frames keep a steady rate; never sleeps
				// a negative amount.
				Thread.sleep(Math.max(0L, DELAY - (System.currentTimeMillis() - tm)));
			} catch (InterruptedException e) {
				break;
			}

			// Move on to the next frame.
			frame++;
		}

		// Dropping the buffer makes update create a fresh one when the animation restarts; the lock
		// keeps it while update draws.
		synchronized (this) {
			offImage = null;
			offGraphics = null;
		}
	}

	//this method will be called when the page containing this applet becomes
	//not the current page. it stops the animation thread.
	//it will start up again when the start() method is called.
	public void stop() {
		// The animation thread exits after its current sleep.
		animate = false;
	}

    //update is overridden to draw through an off-screen image
	//(double-buffering) to avoid flicker
    public synchronized void update(Graphics g) {
		Dimension d = getSize();

		// Rebuilds the off-screen buffer when none exists yet or the applet was resized.
		if ((offGraphics == null) || (d.width != offDimension.width) || (d.height != offDimension.height)) {
			offDimension = d;
			offImage = createImage(d.width, d.height);
			offGraphics = offImage.getGraphics();
			}

		offGraphics.setColor(getBackground());
		offGraphics.fillRect(0, 0, d.width, d.height);

		offGraphics.setColor(Color.magenta);

		paintFrame(offGraphics);

		g.drawImage(offImage, 0, 0, null);
	}

	public void paint(Graphics g) {

		if (offImage != null) {
			g.drawImage(offImage, 0, 0, null);
			}
	
	}

	public void mouseClicked(MouseEvent e) {}

	public void mousePressed(MouseEvent e) 
	{	
		// The first ad occupies rows 0 to height - offset while scrolling, so a press below that
		// belongs to the second ad.
		if (e.getY() <= (getSize().height - offset)) actualURL = urls[0];  else  actualURL = urls[1];
	}

	public void mouseReleased(MouseEvent e) 
	{
    	URL currentURL = null;
		
    	// The URL chosen at press time is opened only if the release is still inside the applet,
    	// so dragging out cancels the click.
    	if(e.getY() > 0 && e.getY() < getSize().height && e.getX() > 0 && e.getX() < getSize().width) 
    	{
    	    try { currentURL = new URL(actualURL); } catch (MalformedURLException e1) {}
    
            if (currentURL != null)
			{
    	    	getAppletContext().showDocument(currentURL);
			}
    	}
	}

	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}

    //Draw to the off-screen image, NOT the window's Graphics object.
    //this is the method that actually refreshed the display (according to the current 
	//frame related variables)
	private void paintFrame(Graphics g) {
		Dimension	fs=getSize();
		MediaTracker tracker = new MediaTracker(this);

		
		// Holding time in frames is frames per second times STP; for FPS 24, DELAY is 41, 1000 /
		// 41 is 24, so with STP 1 the ad rests for 24 frames and then scrolls up one pixel per
		// frame.
		offset = frame - (1000 / DELAY * STP);
		if (offset < 0) offset=0;
		
		drawBackground(g,fs.width - 1,fs.height,-offset,toColor(bgColors[0]));
		// The second ad is drawn directly below the first and moves up with it.
		drawBackground(g,fs.width - 1,fs.height - 1,fs.height - offset,toColor(bgColors[1]));

		if (theImages[0] != null) {
			try {
				tracker.addImage(theImages[0],0);
				// Waiting for the load lets getWidth and getHeight return real sizes, so centering
				// is correct.
				tracker.waitForAll();
				g.drawImage(theImages[0],( fs.width - theImages[0].getWidth(this) ) / 2,( fs.height - theImages[0].getHeight(this)) / 2 - offset,this);
			}
			catch (Exception e) {
			}
		} else {
			if (fontSizes[0] > 0) {
				offGraphics.setFont(theFonts[0]);
			}
			drawText(g,fs,adStrings[0],fonts[0],-offset);
		}
		
		if (theImages[1] != null) {
			g.drawImage(theImages[1],( fs.width - theImages[1].getWidth(this) ) / 2,fs.height - offset + ( fs.height - theImages[1].getHeight(this)) / 2,this);
		} else {
			if (fontSizes[1] > 0) {
				offGraphics.setFont(theFonts[1]);
			}		
			drawText(g,fs,adStrings[1],fonts[1],fs.height - offset);
		}
		
		drawBorder(g,fs.width - 1,fs.height,-offset,toColor(bgColors[0]));
		drawBorder(g,fs.width - 1,fs.height - 1,-offset,toColor(bgColors[0]));
		drawBorder(g,fs.width - 1,fs.height - 1,fs.height - offset,toColor(bgColors[1]));

		
		// Once the first ad has scrolled fully out of view, the second ad becomes the first, the
		// prefetched third picture moves up, frame restarts the pause, and slot 1 is refilled.
		if (offset > (fs.height)) {
			frame = 0;
			adStrings[0] = adStrings[1];
			fonts[0]=fonts[1];
			fontSizes[0]=fontSizes[1];
			bgColors[0]=bgColors[1];
			urls[0]=urls[1];
			theImages[0]=theImages[1];
			theImages[1]=theImages[2];
			theFonts[0]=theFonts[1];
			
			nextRecord(1);
			}
		
	}

	private void drawText(Graphics g, Dimension fs, String text, String font, int offset) {
		// This assumes the correct font and size for this text have already been set

		FontMetrics fm = g.getFontMetrics();
		g.setColor(Color.black);
		// Centers the ascent vertically; for height 60 and ascent 12 the baseline is offset + 24 +
		// 12 = 36.
		int textBase = offset + ((fs.height - fm.getAscent()) / 2) + fm.getAscent();						
		offGraphics.drawString(text, ( fs.width - fm.stringWidth(text) ) / 2, textBase);

	}

	private void drawBackground(Graphics g,int width,int height,int offset,Color color) {

		g.setColor(color);
		g.fillRect(0,offset,width,height);
	}

	private void drawBorder(Graphics g,int width,int height,int offset,Color color) {

		g.setColor(Color.black);
		g.drawRect(0,offset,width,height);

	}

	private Color toColor (String sColor) {
		// converts color names into Colors (uses default blue if it can't tell what you mean)
		
		Color theColor;

		// Matching ignores case; any unknown name yields blue, and "MAGNETA" is accepted as well
		// as "MAGENTA".
		sColor = sColor.toUpperCase();
		
		if (sColor.compareTo("WHITE") == 0) {
			theColor = Color.white;
		} else if (sColor.compareTo("LIGHT GRAY") == 0) {
			theColor = Color.lightGray;
		} else if (sColor.compareTo("GRAY") == 0) {
			theColor = Color.gray;
		} else if (sColor.compareTo("DARK GRAY") == 0) {
			theColor = Color.darkGray;
		} else if (sColor.compareTo("BLACK") == 0) {
			theColor = Color.black;
		} else if (sColor.compareTo("RED") == 0) {
			theColor = Color.red;
		} else if (sColor.compareTo("PINK") == 0) {
			theColor = Color.pink;
		} else if (sColor.compareTo("ORANGE") == 0) {
			theColor = Color.orange;
		} else if (sColor.compareTo("YELLOW") == 0) {
			theColor = Color.yellow;
		} else if (sColor.compareTo("GREEN") == 0) {
			theColor = Color.green;
		} else if (sColor.compareTo("MAGNETA") == 0 || sColor.compareTo("MAGENTA") == 0) {
			theColor = Color.magenta;
		} else if (sColor.compareTo("CYAN") == 0) {
			theColor = Color.cyan;
		} else { theColor = Color.blue; }

		return theColor;
	}
}
