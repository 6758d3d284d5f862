/*
 * Background loader for FishGame. It takes Integer ids from FishGame.loadQ in FIFO order while
 * holding the queue's lock. Outside the lock it loads "f"+id and, for ids of 12 or more, "au"+id
 * through FishGame.img, ignoring any load error. It waits at most 5 seconds at a time, and exits
 * by clearing FishGame.loader once the queue is empty and game.running is false.
 */
package unnamed;

class FishLoader extends Thread {

      private final FishGame game;

      FishLoader(FishGame game) {
            this.game = game;
      }

      public void run() {
            while (true) {
                  Integer id;
                  synchronized (FishGame.loadQ) {
                        while (FishGame.loadQ.size() == 0) {
                              // The timed wait makes running be rechecked even when nobody calls
                              // notify.
                              try { FishGame.loadQ.wait(5000L); } catch (InterruptedException e) {}
                              // Exit needs an empty queue, so ids already queued are still loaded
                              // after running is cleared.
                              if (FishGame.loadQ.size() == 0 && !game.running) {
                                    FishGame.loader = null;
                                    return;
                              }
                        }
                        id = (Integer) FishGame.loadQ.elementAt(0);
                        FishGame.loadQ.removeElementAt(0);
                  }
                  // Loading happens outside the lock so other threads can keep enqueuing
                  // meanwhile.
                  try {
                        FishGame.img("f" + id.intValue());
                        if (id.intValue() >= 12) {
                              FishGame.img("au" + id.intValue());
                        }
                  } catch (Throwable th) {
                  }
            }
      }
}
