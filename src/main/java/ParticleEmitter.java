/**
 * Runs a fixed pool of particles for one effect type whose tuning row comes from
 * EffectPool.getEffectConfig(). The constructor sizes the pool from column 5 and marks every slot
 * expired. Each update call takes the elapsed time and a spawn permission flag, respawns expired
 * slots while at least one whole charge remains, and moves live slots, slowing them by the drag in
 * column 9. Launch speed comes from jitter: mode 1 pushes a particle away from the spawn box
 * center, and other modes give each axis its own signed speed.
 */
final class ParticleEmitter {
    int typeIndex;
    private int mode;
    int baseX;
    int baseY;
    private int offsetX;
    private int offsetY;
    int spawnRate;
    /**
     * Fixed-point count with 12 fractional bits: each respawn spends 1 << 12, so 8192 pays for two
     * particles. Within this class it is only decreased.
     */
    int charges;
    // Per particle: frame, x, y, velocity x, velocity y, age, lifetime.
    int[][] particles;

    public ParticleEmitter(EffectPool effectPool, int i, int i2, int i3, int i4, int i5) {
        this.typeIndex = i;
        mode = EffectPool.getEffectConfig()[this.typeIndex][0];
        // Radial mode needs a spawn box, so with both offsets zero it falls back to mode 0's
        // random signed velocities.
        if (mode == 1 && i4 == 0 && i5 == 0) {
            mode = 0;
        }
        this.baseX = i2;
        this.baseY = i3;
        this.offsetX = i4;
        this.offsetY = i5;
        this.particles = new int[EffectPool.getEffectConfig()[this.typeIndex][5]][7];
        for (int i6 = 0; i6 < this.particles.length; i6++) {
            // An age of Integer.MAX_VALUE against a lifetime of 0 makes each slot count as
            // expired, so the first permitted update can spawn into it.
            this.particles[i6][5] = Integer.MAX_VALUE;
        }
        this.spawnRate = EffectPool.getEffectConfig()[this.typeIndex][7];
    }

    boolean update(int i, boolean z) {
        boolean z2 = false;
        for (int i2 = 0; i2 < this.particles.length; i2++) {
            int[] iArr;
            if ((iArr = this.particles[i2])[5] >= iArr[6]) {
                int i3 = this.charges;
                if (i3 >= 1 << 12 && z) {
                    iArr[0] = FixedMath.randomInt(EffectPool.getZeroTable()[0].length);
                    iArr[1] = FixedMath.randomInt(this.offsetX);
                    iArr[2] = FixedMath.randomInt(this.offsetY);
                    if (this.mode == 1) {
                        int jitter = jitter(false);
                        int i5 = this.offsetX >> 1;
                        int i6 = this.offsetY >> 1;
                        int i7 = iArr[1] - i5;
                        int i8 = iArr[2] - i6;
                        // The factor is speed / distance, so scaling the offset from the center by
                        // it gives an outward vector of that speed. The max with 1 stops a
                        // particle born exactly at the center from dividing by zero.
                        int divide = FixedPoint.div(jitter, Math.max(FixedMath.approxHypot(i7, i8), 1));
                        iArr[3] = FixedPoint.mul(i7, divide);
                        iArr[4] = FixedPoint.mul(i8, divide);
                    } else {
                        iArr[3] = jitter(true);
                        iArr[4] = jitter(true);
                    }
                    iArr[5] = 0;
                    iArr[6] = FixedMath.lerp(EffectPool.getEffectConfig()[this.typeIndex][3], EffectPool.getEffectConfig()[this.typeIndex][4], FixedMath.randomInt(100), 0, 99);
                    int i9 = this.charges;
                    this.charges = i9 - (1 << 12);
                    z2 = true;
                }
            } else {
                iArr[5] = iArr[5] + i;
                // Velocities are per 1000 time units: with i = 50 and velocity 2000 the particle
                // moves 100.
                int i11 = (i * iArr[3]) / 1000;
                int i12 = (i * iArr[4]) / 1000;
                iArr[1] = iArr[1] + i11;
                iArr[2] = iArr[2] + i12;
                // Drag is proportional to the distance just moved. With column 9 at 2048 (0.5), a
                // step of 100 takes 50 off the velocity.
                int multiply = FixedPoint.mul(i11, EffectPool.getEffectConfig()[this.typeIndex][9]);
                int multiply2 = FixedPoint.mul(i12, EffectPool.getEffectConfig()[this.typeIndex][9]);
                iArr[3] = iArr[3] - multiply;
                iArr[4] = iArr[4] - multiply2;
                z2 = true;
            }
        }
        return z2;
    }

    private int jitter(boolean z) {
        int[] jArr;
        // Picks a speed between columns 1 and 2. When z is set, it is multiplied by +1.0 or -1.0
        // in fixed point, giving each axis a random direction.
        int lerp = FixedMath.lerp((jArr = EffectPool.getEffectConfig()[this.typeIndex])[1], jArr[2], FixedMath.randomInt(100), 0, 99);
        if (z) {
            int i = lerp;
            int i2;
            if (FixedMath.randomInt(2) == 0) {
                i2 = 1 << 12;
            } else {
                i2 = -(1 << 12);
            }
            lerp = FixedPoint.mul(i, i2);
        }
        return lerp;
    }
}
