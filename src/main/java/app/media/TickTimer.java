package app.media;

import android.os.Handler;
import android.os.Message;

/**
 * A timer wrapper class, which send system tick message at a sampling rate.
 */
public class TickTimer extends Handler {

  /**
   * Clearing this flag makes the next handled tick stop rescheduling.
   */
  public boolean running = false;
  public long startTime;
  public Callback listener;
  public interface Callback {
    void onTick(long elapsed);
  }

  /**
   * listener must be set first. Each start resets the clock, drops pending ticks and reports at
   * once about 0 ms, then every 50 ms after that.
   */
  public void start() {
    startTime = System.currentTimeMillis();
    running = true;
    removeMessages(0);
    if (running) {
      sendMessageDelayed(obtainMessage(0), 50);
      listener.onTick(System.currentTimeMillis() - startTime);
    }
  }

  @Override
  public void handleMessage(Message msg) {
    removeMessages(0);
    if (running) {
      sendMessageDelayed(obtainMessage(0), 50);
      listener.onTick(System.currentTimeMillis() - startTime);
    }
  }
}
