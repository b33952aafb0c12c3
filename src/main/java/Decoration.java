/**
 * Advances a decoration's sprite every tick. For multi-frame sprites, a counter goes from -1 to 0
 * when the wave scheduler enters its second phase.
 */
public final class Decoration extends Actor {
    int remaining = -1;

    public Decoration(int i, GameLevel gameLevel) {
        super(i, gameLevel);
    }

    public final void advance(int elapsed) {
        Sprite anim = FrameTable.getSingleFrame(this);
        if (anim == null) return;
        if (anim.getFrameCount() > 1) {
            if (WaveScheduler.isSecondPhase()) {
                if (remaining == -1) {
                    remaining = 0;
                }
            } else if (remaining > -1) {
                remaining += elapsed;
                if (remaining >= 1000) {
                    remaining = -1;
                }
            }
        }
        anim.update(elapsed);
    }
}
