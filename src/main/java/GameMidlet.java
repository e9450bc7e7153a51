/*
 * Base MIDlet that drives the game from one thread: startApp creates the thread and audio player
 * on its first call, and run loops until finished is set. Each unpaused, unfinished pass computes
 * a smoothed frame time, feeds the frame meter, flushes keys, calls the subclass's updateFrame and
 * repaints, then sleeps 10 ms. onLifecycle receives 2 on first init, 0 on pause, 1 on resume and 3
 * on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/* 
 *    描述:midlet基类
 */
public abstract class GameMidlet extends MIDlet implements Runnable
{

	private long lastTickTime;
	private int sampleIndex;
	/**
	 * Ring of the last eight raw frame times.
	 */
	private int[] frameTimes;
	/**
	 * Sum of the last eight frame times, each capped at 500 ms.
	 */
	private int timeBudget;
	private boolean started;
	private boolean initialized;
  protected boolean finished;
	/**
	 * When true, destroyApp has already sent event 3, so run does not send it again.
	 */
	private boolean destroyUnconditionally;
	private boolean paused;
	private boolean resumePending;
	public static GameMidlet instance;
	private static Thread gameThread;
	private static boolean statsSuppressed;
  private boolean suspended = false;
  private static boolean shuttingDown;
  public static AudioPlayer audioPlayer;

	protected GameMidlet()
	{
		instance = this;
		GameCanvas.setMidlet(this);
  }
	
	public static GameMidlet getInstance() {
		return instance;
	}
	
	public void run() {
		
		while (true) {
			try {
              if(suspended)
              {
                GameCanvas.stopMusic();
                GameCanvas.stopPlayer();
              }else
              {
                
			
                if (initialized == false) 
                {
                    frameTimes = new int[8];
                    initTiming();
                    GameCanvas.init();
                    onLifecycle(2);
                    initialized = true;
                }
                if (resumePending == true)
                {
                  onLifecycle(1);
                  GameCanvas.setMuteState(1);
                  paused = false;
                  resumePending = false;
                  GameCanvas.forceRepaint();
                }
                if (shuttingDown == true)
                {
                }
                if (paused == false && finished == false)
                {
                    int elapsed = updateFrameTime();
                    if (statsSuppressed == false)
                    {
                      GameCanvas.getFrameMeter().addSample(getLastFrameTime());
                    }
                    statsSuppressed = false;
                    GameCanvas.flushPendingKeys();
                    updateFrame(elapsed);
                    GameCanvas.setMuteState(2);
                  
                    GameCanvas.forceRepaint();
                }
                Thread.sleep(10L);  //loop sleep
              }
			} catch (Exception e) {
				// An exception in one pass is printed and the loop carries on.
				e.printStackTrace();
			} finally {
				// Once finished the thread returns; event 3 and notifyDestroyed come from here
				// only after a conditional destroy.
				if (finished == true) {
					if (finished == true && destroyUnconditionally == false) {
            GameCanvas.stopMusic();
            GameCanvas.stopPlayer();
						onLifecycle(3);
						notifyDestroyed();
					}
					return;
				}
			}
		}
	}
	
  protected void destroyApp(boolean unconditional)
  {
    GameCanvas.stopMusic();
    GameCanvas.stopPlayer();

    destroyUnconditionally = unconditional;
    finished = true;
    if (unconditional == true) {
      onLifecycle(3);
      try {
        if (gameThread != null) {
          // Waits for the game thread, which exits on its next pass after seeing finished.
          gameThread.join();
          gameThread = null;
        }
      } catch (Exception ex) {}
    }
  }
	
	protected void pauseApp() {
		// Repeated pause calls do nothing until run clears paused on resume.
		if (paused == false) {
	
      GameCanvas.releasePlayer();
      GameCanvas.stopMusic();
			onLifecycle(0);
			GameCanvas.setMuteState(0);
			paused = true;
		}
	}
	
	protected void startApp() {
		
			if (started == true && paused == true) {
				// Restarting the clock keeps paused time out of the next frame step; run then
				// sends event 1.
				lastTickTime = System.currentTimeMillis();
				resumePending = true;
			}else if(started == false){
				GameCanvas.setPaused(true);
        if (gameThread == null)
        {
          gameThread = new Thread(this);
        }
        if(audioPlayer == null)
        {
          audioPlayer =
              new AudioPlayer(this, GameCanvas.instance, gameThread, -6, -7,
                              GameCanvas.getCanvasWidth(),
                              GameCanvas.getCanvasHeight(),
                              "audio/amr");
        }
				started = true;
			}
	}
	
	public abstract void paintFrame(Graphics g);
	
	public abstract void updateFrame(int elapsed);
	
	public abstract void handleKey(int keyCode, int keyState);
	
	public abstract void onLifecycle(int event);

	
 public Menu createMenu() {
	return new ScrollMenu();
	}
	
	public void initTiming() {
		lastTickTime = System.currentTimeMillis();
		sampleIndex = 0;
		for (int i = 0; i < 8; i++) {
			frameTimes[i] = 40;
		}
		timeBudget = 320;
	}
	
	/**
	 * Returns the average of the last eight steps. From the initial 320, a 60 ms step replaces a
	 * 40: 320 - 40 + 60 = 340, and 340 >> 3 gives 42. The 500 cap keeps one long stall from
	 * dominating.
	 */
	protected int updateFrameTime() {
		long now = System.currentTimeMillis();
		int timeStep = (int)(now - lastTickTime);
		lastTickTime = now;
		timeBudget -= Math.min(frameTimes[sampleIndex], 500);
		timeBudget += Math.min(timeStep, 500);
		frameTimes[sampleIndex] = timeStep;
		// + binds before &, so the index wraps from 7 to 0.
		sampleIndex = sampleIndex + 1 & 7;
		return timeBudget >> 3;
	}
	
	public int getLastFrameTime() {
		int lastIndex = sampleIndex - 1;
		if (lastIndex < 0) {
			lastIndex = 7;
		}
		return frameTimes[lastIndex];
	}
	
	public void paintOverlay(Graphics g) {
	}
	
	public static void setDisplay(Displayable d)
	{
		Display.getDisplay(instance).setCurrent(d);
	}
 
 	/**
 	 * Returns true unless platformRequest throws. A true result from platformRequest means the
 	 * MIDlet must exit before the request proceeds, so destroyApp(false) sets finished.
 	 */
 	public static boolean openUrl(String url) {
		boolean result;
		try
             {
                 int index = 0;
                 if (instance.platformRequest(url))
                 {
                     instance.destroyApp(false);
                 }
			
			result = true;
		} catch (Exception ex) {
			result = false;
		}
		return result;
	}
	
	public static void suppressStats() {
		statsSuppressed = true;
	}
	
 
}
