/*
 * Timer task that advances the game by calling the canvas's tick.
 */
import java.util.TimerTask;

class FrameTask extends TimerTask
{
    private GameCanvas world;

    FrameTask(GameCanvas world) {
        this.world = world;
    }

    public void run() {
        world.tick();
    }
}
