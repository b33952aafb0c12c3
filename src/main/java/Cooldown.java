public final class Cooldown extends Actor {
    int remaining = -1;

    public Cooldown(int i, GameLevel gameLevel) {
        super(i, gameLevel);
    }

    public final void advance(int elapsed) {
        Sprite anim = FrameTable.getSingleFrame(this);
        if (anim == null) return;
        if (anim.getFrameCount() > 1) {
            if (DropScheduler.isSecondPhase()) {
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
