/**
 * Simulates planar car motion in 20-bit fixed point. offsetA is the position and offsetB the
 * position saved at the start of a step. target is the steering facing and lastFacing its saved
 * value. offsetC is the unit direction of travel and speed the signed speed along it. Each step
 * method first saves position and facing, then turns target, offsetC or both, adds acceleration to
 * speed and moves offsetA by offsetC times speed times the time step. blendFor combines that
 * step's displacement with force terms built from the two facings. The scratch vectors are static,
 * so the Vec2 returned by blendFor is overwritten by the next call on any instance.
 */
public final class Vehicle2 {

	public int mode = 0;
	public Vec2 target = new Vec2(0, 1 << 20);
	public Vec2 lastFacing = new Vec2(0, 1 << 20);
	public Vec2 offsetA = new Vec2(), offsetB = new Vec2(), offsetC = new Vec2(0, 1 << 20);
	public long speed, bodyRoll, maxForce, maxTorque;
	public int regime;

	public final void setPosition(long x, long y) {
		this.offsetA.setXY(x, y);
		this.offsetB.copyFrom(this.offsetA);
	}

	public final void setFacing(long x, long y) {
		this.target.setXY(x, y);
		this.target.normalize();
		this.lastFacing.copyFrom(this.target);
	}

	public final void saveState() {
		this.offsetB.copyFrom(this.offsetA);
	}

	public final void saveFacing() {
		this.lastFacing.copyFrom(this.target);
	}

	public final void reset() {
		this.mode = 0;
		this.speed = 0;
	}

	public final void updateBodyRoll() {
		// For unit vectors the cross product is the sine of the angle between travel and facing.
		// It is scaled by speed and a constant, then clamped to ±58254.
		bodyRoll = -offsetC.cross(target);
		bodyRoll = ((bodyRoll * speed) >> 20) * 0x16C1 >> 20;
		bodyRoll = Math.min(bodyRoll, 58254);
		bodyRoll = Math.max(bodyRoll, -58254);
	}

	public final void clearSteering() {
		bodyRoll = 0;
	}

	public Vehicle2(long maxForce, long maxTorque) {
		this.maxForce = maxForce;
		this.maxTorque = maxTorque;
	}

	/**
	 * Returns 1 when |cross(offsetC, target)| times |speed| is below 10, and 2 otherwise. For
	 * example, a cross of 0.25 at speed 20 gives 5, so the result is 1.
	 */
	public final int chooseRegime() {
		long l = Math.abs(this.offsetC.cross(target));
		l = (l * Math.abs(speed)) >> 20;
		if (l < (10 << 20)) {
			return 1;
		}
		return 2;
	}

	public final Vec2 pickPrimary() {
		regime = chooseRegime();
		return blendFor(regime);
	}

	public final Vec2 pickSecondary() {
		regime = 2;
		return blendFor(regime);
	}

	public final Vec2 pickTertiary() {
		regime = 3;
		return blendFor(regime);
	}

	/**
	 * In regime 3 both facings are scaled by maxForce/2 and in regime 1 by -maxForce/2; any other
	 * value leaves them unit length. The result is offsetA - offsetB + forceFront - forceRear, so
	 * it only reflects this step's motion when saveState ran before the move.
	 */
	public final Vec2 blendFor(int param) {
		Vehicle2.forceFront.copyFrom(target);
		Vehicle2.forceRear.copyFrom(lastFacing);
		if (param == 3) {
			Vehicle2.forceFront.scale(maxForce >> 1);
			Vehicle2.forceRear.scale(maxForce >> 1);
		} else if (param == 1) {
			Vehicle2.forceFront.scale(-maxForce >> 1);
			Vehicle2.forceRear.scale(-maxForce >> 1);
		}
		Vehicle2.torqueFront.copyFrom(target.perpendicular());
		Vehicle2.torqueRear.copyFrom(lastFacing.perpendicular());

		Vehicle2.torqueFront.scale(maxTorque >> 1);
		Vehicle2.torqueRear.scale(maxTorque >> 1);

		long l1 = this.lastFacing.cross(target);
		// A zero product, for example at zero speed or with unchanged facing, takes the adding
		// branch.
		if (l1 * speed > 0) {
			Vehicle2.forceFront.subtract(Vehicle2.torqueFront);
			Vehicle2.forceRear.subtract(Vehicle2.torqueRear);
		} else {
			Vehicle2.forceFront.add(Vehicle2.torqueFront);
			Vehicle2.forceRear.add(Vehicle2.torqueRear);
		}
		Vehicle2.result.copyFrom(offsetA);
		Vehicle2.result.subtract(offsetB);
		Vehicle2.result.add(Vehicle2.forceFront);
		Vehicle2.result.subtract(Vehicle2.forceRear);
		return Vehicle2.result;
	}
	private static Vec2 forceFront = new Vec2();
	private static Vec2 forceRear = new Vec2();
	private static Vec2 torqueFront = new Vec2();
	private static Vec2 torqueRear = new Vec2();

	private static Vec2 result = new Vec2();

	private long angleDelta(Vec2 param, Vec2 reference) {
		long angle = (FixedMath.atan2(-param.y, param.x) - FixedMath.atan2(-reference.y,
				reference.x));
		// wrap to [-pi, pi], then convert radians to degrees
		if (angle > 3294198L) {
			angle -= 6588396L;
		}
		if (angle < -3294198L) {
			angle += 6588396L;
		}
		angle = angle * 60078991L >> 20;
		return angle;
	}

	/**
	 * Saving before anything moves is what makes offsetA - offsetB the displacement of this step.
	 * When reversing, the steering input is negated rather than the acceleration.
	 */
	public final void stepPhysics(long targetZ, long steerAngle, long timeDelta) {
		this.mode = 1;
		this.saveState();
		this.saveFacing();

		if (speed < 0) {
			steerAngle = -steerAngle;
		}

		// The turn for this step is the steering rate times the time step.
		long targetAngle = fixedMul(steerAngle, timeDelta);
		long currentAngle = angleDelta(target, offsetC);
		long angleCorrection = clampCorrection(targetAngle, currentAngle);
		applyControl(targetAngle, timeDelta, angleCorrection);
		accumulate(targetZ, timeDelta);
		updateOffset(timeDelta);
		updateBodyRoll();
	}

	private long fixedMul(long a, long b) {
		long lp = a * b;
		lp = lp >> 20;
		return lp;
	}

	/**
	 * With the default gainScale of 1.0 the limit equals |speed|, so at zero speed clampCorrection
	 * allows no angle at all.
	 */
	public final long effectiveLimit() {
		long limit = gainScale * Math.abs(speed);
		limit = limit >> 20;
		return limit;
	}

	/**
	 * If the current angle is already outside ±limit, only a turn back toward the range is taken,
	 * and it stops at the far bound. Otherwise angle plus turn is clamped into ±limit. target is
	 * then rotated by the change. For example, with limit 5, angle 3 and turn 4, the result is 5
	 * and target turns by 2.
	 */
	private long clampCorrection(long targetTurnAngle, long angle) {
		long limit = effectiveLimit();
		targetTurnAngle = angle > limit ?
				(targetTurnAngle < 0 ?
				Math.max(angle + targetTurnAngle, -limit)
				: angle)
				: (
				angle < -limit ?
				(targetTurnAngle > 0 ?
				Math.min(angle + targetTurnAngle, limit)
				: angle)
				: Math.min(Math.max(angle + targetTurnAngle, -limit), limit));
		this.target.rotate(targetTurnAngle - angle);
		this.target.normalize();
		return targetTurnAngle;
	}

	public long gainScale = 1 << 20;
	public long[] gearCurve = {
		40, 50, 60, 70, 80
	};

	public void setTable(long[] array) {
		if (array == null) {
			return;
		}
		this.gearCurve = array;
	}

	/**
	 * slipAccum is capped in applyControl below gearCurve.length/10 in fixed point. That
	 * keeps index1 at or below length-1; for example, 5 entries allow up to 0.5.
	 */
	public long lookupScale(long timeDelta) {
		int index1 = (int) ((Math.abs(slipAccum) * 10) >> 20);
		long scale = gearCurve[index1];
		scale = (scale * timeDelta) >> 20;
		return scale;
	}

	/**
	 * slipAccum grows by the time step while the correction keeps its sign and restarts from zero
	 * when the sign flips. A longer slip looks up a larger gearCurve value, which eats more of the
	 * angle. offsetC is then rotated by the amount eaten and handed to apply.
	 */
	private long applyControl(long turnAngle, long timeDelta, long correction) {
		long limit = effectiveLimit();
		long angle = -correction;
		long save = angle;
		if (angle > 0) {
			if (slipAccum < 0) {
				slipAccum = 0;
			}
			slipAccum += timeDelta;
			// With 5 curve entries the cap is 0.5 minus one fixed-point unit, so lookupScale's
			// index stays at 4 or below.
			slipAccum = Math.min(slipAccum, (gearCurve.length * (1L << 20) / 10 - 1));
			angle = Math.max(angle - lookupScale(timeDelta), 0);
		} else if (angle < 0) {
			if (slipAccum > 0) {
				slipAccum = 0;
			}
			slipAccum -= timeDelta;
			slipAccum = Math.max(slipAccum, -(gearCurve.length * (1L << 20) / 10 - 1));
			angle = Math.min(angle + lookupScale(timeDelta), 0);
		} else {
			slipAccum = 0;
		}

		angle = Math.max(Math.min(angle, limit), -limit);
		Vehicle2.tmpK.copyFrom(offsetC);
		Vehicle2.tmpK.rotate(angle - save);
		apply(Vehicle2.tmpK);

		long result = -angle;
		// Beyond limitA, a correction whose steering input does not point the same way is pulled
		// back by limitB times the time step, through a second clampCorrection.
		if (Math.abs(correction) > limitA) {
			long m = (limitB * timeDelta) >> 20;
			if (correction > 0) {
				if (turnAngle <= 0) {
					result = clampCorrection(m, result);
				}
			} else if (turnAngle >= 0) {
				result = clampCorrection(-m, result);
			}
		}
		return result;
	}

	public long slipAccum = 0;
	public long limitA = 10 << 20;
	public long limitB = 35 << 20;

	/**
	 * offsetC stays unit length, so speed is scaled by |cos| of the turn. A 60° change halves it,
	 * and 90° stops the car.
	 */
	public void apply(Vec2 param) {
		param.normalize();
		long l = Math.abs(offsetC.dot(param));
		speed = speed * l >> 20;
		this.offsetC.copyFrom(param);
	}
	private static Vec2 tmpK = new Vec2();

	private void accumulate(long longTarget, long timeDelta) {
		// Adds acceleration times the time step to speed.
		this.speed += (longTarget * timeDelta) >> 20;
	}

	private void updateOffset(long scale) {
		Vehicle2.tmpL.copyFrom(this.offsetC);
		Vehicle2.tmpL.scale(speed * scale >> 20);
		this.offsetA.add(Vehicle2.tmpL);
	}
	private static Vec2 tmpL = new Vec2();

	public long scaled(long deltaFP) {
		return rateOut * deltaFP >> 20;
	}
	public long rateOut;

	public void setRate(long deltaFP) {
		rateOut = computeRate(deltaFP);
	}

	private long computeRate(long scale) {
		// Zero speed returns 0 and skips the division by speed.
		if (speed != 0) {
			long thrust = maxForce * scale >> 20;
			long limit = -((thrust << 20) / speed) * 10276044L / (maxForce / 2);
			return limit;
		}
		return 0;
	}

	/**
	 * Coasts: no steering and no acceleration. Position moves along offsetC and body roll is
	 * zeroed.
	 */
	public void stepAirborne(long scale) {
		mode = 2;
		saveState();
		saveFacing();
		updateOffset(scale);
		clearSteering();
	}

	/**
	 * Unlike stepPhysics, reversing negates the acceleration instead of the steering, and mode
	 * becomes 4.
	 */
	public void stepBraking(long targetZ, long steerAngle, long timeDelta) {
		this.mode = 4;
		this.saveState();
		this.saveFacing();

		if (speed < 0) {
			targetZ = -targetZ;
		}

		long targetAngle = fixedMul(steerAngle, timeDelta);
		long currentAngle = angleDelta(target, offsetC);
		long angleCorrection = clampCorrection(targetAngle, currentAngle);

		applyControl(targetAngle, timeDelta, angleCorrection);
		accumulate(targetZ, timeDelta);
		updateOffset(timeDelta);
		updateBodyRoll();
	}

	/**
	 * The turn targetA is applied directly, not scaled by the time step, and offsetC snaps to
	 * target through apply. This skips the slip handling in clampCorrection and applyControl.
	 */
	public void stepSteer(long longTarget, long targetA, long timeDelta) {
		this.mode = 1;
		this.saveState();
		this.saveFacing();

		if (speed < 0) {
			targetA = -targetA;
		}

		target.rotate(targetA);
		target.normalize();
		apply(target);
		accumulate(longTarget, timeDelta);
		updateOffset(timeDelta);
		updateBodyRoll();
	}

	/**
	 * Differences under 104857 do nothing. Otherwise a nonzero speed is pushed toward zero and
	 * clamped there, so its sign never flips. Only at exactly zero speed is the adjustment added
	 * unclamped.
	 */
	public final void dampSpeed(long speedDiff) {
		if (Math.abs(speedDiff) >= 104857L) {
			long absSpeedDiff = Math.abs(9 * speedDiff);
			absSpeedDiff = (FixedMath.sqrt(absSpeedDiff << 20) / 6);
			long scaledSpeedDiff = speedDiff > 0 ? -absSpeedDiff : absSpeedDiff;
			if (this.speed > 0) {
				this.speed = Math.max(0, this.speed + scaledSpeedDiff);
				return;
			}
			if (this.speed < 0) {
				this.speed = Math.min(0, this.speed + scaledSpeedDiff);
				return;
			}
			this.speed += scaledSpeedDiff;
		}
	}
}
