/*
 * Keeps up to eight particle emitters in fixed slots, steps them over time, draws their live
 * particles and frees each slot once its emitter is spent. init must run before update, render or
 * spawn, and loadSprites before render. Emitters first build up charges while their emission time
 * counts down, then keep updating until they report nothing left.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectPool {
    private static ParticleEmitter[] effects;
    /**
     * Fixed-point factor with 12 fractional bits, applied to particle positions in render.
     */
    private static int layer;
    private static final int[] spriteIds = {0x00020020};
    private static Sprite[] sprites;

    private static final int[][] zeroTable = new int[][]{new int[1]};
    /**
     * One row per emitter type, picked by typeIndex; here only entry 6 is read, as charges gained
     * per second.
     */
    private static final int[][] effectConfig = new int[][]{new int[]{1, FixedPoint.ratio(1, 10), 4 << 12, 700, 1000, 30, 1000, 100, 0 << 12, FixedPoint.ratio(10, 10)}};

    public static void init(int newLayer) {
        layer = newLayer;
        // Allocates an empty set of slots, dropping any emitters already in them.
        effects = new ParticleEmitter[8];
    }

    public static void update(int elapsed) {
        for (int slot = 0; slot < 8; ++slot) {
            if (effects[slot] != null) {
                ParticleEmitter current = effects[slot];
                int delta = elapsed;
                ParticleEmitter emitter = current;
                boolean finished = false;
                if (emitter.spawnRate > 0) {
                    // still emitting: build up charges and count the emission time down
                    int[] config = effectConfig[emitter.typeIndex];
                    // Charges are fixed point with 12 fractional bits, e.g. entry 100 and delta 50
                    // ms gives 50*409600/1000 = 20480, which is 5.0.
                    emitter.charges += delta * (config[6] << 12) / 1000;
                    emitter.update(delta, true);
                    // spawnRate counts remaining emission milliseconds, so once it reaches zero or
                    // below the emitter takes the draining branch.
                    emitter.spawnRate -= delta;
                } else if (!emitter.update(delta, false)) {
                    finished = true;
                }

                if (finished) {
                    effects[slot] = null;
                }
            }
        }

    }

    public static void render(Graphics graphics, int x, int y) {
        for (int slot = 0; slot < 8; ++slot) {
            if (effects[slot] != null) {
                ParticleEmitter current = effects[slot];
                int offsetY = y;
                int offsetX = x;
                Graphics target = graphics;
                ParticleEmitter emitter = current;

                for (int p = 0; p < emitter.particles.length; ++p) {
                    int[] particle = emitter.particles[p];
                    // Particles whose entry 5 has reached entry 6 are skipped.
                    if (particle[5] < particle[6]) {
                        // positions are fixed point with 12 fractional bits, scaled by the layer factor
                        int scaled = FixedPoint.mul(emitter.baseX + particle[1], layer);
                        // The shift drops the fractional bits before the camera offset is
                        // subtracted.
                        int screenX = (scaled >> 12) - offsetX;
                        scaled = FixedPoint.mul(emitter.baseY + particle[2], layer);
                        int screenY = (scaled >> 12) - offsetY;
                        Sprite sprite = sprites[emitter.particles[p][0]];
                        // For non-negative values the frame is proportional and stays below the
                        // frame count, e.g. 3 of 12 with 4 frames gives frame 1.
                        int frame = particle[5] * sprite.getFrameCount() / particle[6];
                        sprite.setFrame(frame);
                        sprite.draw(target, screenX, screenY);
                    }
                }
            }
        }

    }

    public static void spawn(int kind, int x, int y, int spreadX, int spreadY) {
        for (int slot = 0; slot < 8; ++slot) {
            // The first empty slot is taken; with all eight busy the request is dropped.
            if (effects[slot] == null) {
                EffectPool owner = new EffectPool();
                short typeIndex = 0;
                EffectPool outer = owner;
                ParticleEmitter[] pool = effects;
                int index = slot;
                pool[index] = new ParticleEmitter(outer, typeIndex, x, y, spreadX, spreadY);
                return;
            }
        }

    }

    public static void loadSprites() {
        // Entry 0 of each particle indexes this array.
        sprites = Renderer.createSprites(spriteIds);
    }

    static int[][] getEffectConfig() {
        return effectConfig;
    }

    static int[][] getZeroTable() {
        return zeroTable;
    }
}
