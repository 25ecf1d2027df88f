/*
 * Simulates springy visual feedback for each arm holding an item that BedrockItemSystem resolves
 * to a non-null definition, driven by the local player's velocity, ground contact, fall distance
 * and camera turning. Each call to tick() finds the stack in each physical arm and advances that
 * arm's ArmState, either with live player data or through a decay path that eases everything back
 * to rest. Before updating, every ArmState copies its animated values into prev fields, so getPose
 * can interpolate between ticks with partialTicks and build a FeedbackPose of translation,
 * rotation, scale, fin lift and impact wave. getPose returns null for an arm until tick() has run
 * at least once.
 */
package punchy.client.bedrockitems;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/**
 * Tiny fish physics-inspired FSM for Bedrock puffer feedback.
 * This is visual-only and driven by player movement and camera state.
 */
final class BedrockPufferPhysicsStateMachine {
	private static final float BASE_DT = 0.05f; // Vanilla-like tick delta.
	/**
	 * Exponent that stretches per-tick constants; for example, rate(0.48) becomes 1 - 0.52^2.16,
	 * about 0.757, and SPRING_DAMPING per tick becomes 0.82^2.16, about 0.651.
	 */
	private static final float TICK_TIME_SCALE = 2.16f;
	private static final float SPRING_INPUT = 0.32f;
	private static final float SPRING_GRAVITY = 0.055f;
	private static final float SPRING_DAMPING = 0.82f;
	/**
	 * Filled lazily by tick(), one ArmState per HumanoidArm value; getPose only reads it.
	 */
	private final EnumMap<HumanoidArm, ArmState> states = new EnumMap<>(HumanoidArm.class);

	void tick(Minecraft client) {
		// Without a player both arms still run the decay path, so poses fade to rest instead of
		// freezing at their last values.
		if (client == null || client.player == null) {
			for (HumanoidArm arm : HumanoidArm.values()) {
				this.states.computeIfAbsent(arm, ignored -> new ArmState()).tickDisabled();
			}
			return;
		}
		for (HumanoidArm arm : HumanoidArm.values()) {
			ArmState state = this.states.computeIfAbsent(arm, ignored -> new ArmState());
			ItemStack stack = resolveStack(client, arm);
			BedrockItemDefinition def = BedrockItemSystem.get().resolveDefinition(stack);
			boolean enabled = def != null;
			state.tick(client, enabled);
		}
	}

	FeedbackPose getPose(HumanoidArm arm, float partialTicks) {
		if (arm == null) {
			return null;
		}
		ArmState state = this.states.get(arm);
		if (state == null) {
			return null;
		}
		return state.sample(arm, partialTicks);
	}

	/**
	 * Maps a physical side to a hand through the player's main arm; for a left-handed player,
	 * RIGHT returns the offhand item and LEFT returns the main-hand item.
	 */
	private static ItemStack resolveStack(Minecraft client, HumanoidArm arm) {
		if (client == null || client.player == null || arm == null) {
			return ItemStack.EMPTY;
		}
		boolean mainRight = client.player.getMainArm() == HumanoidArm.RIGHT;
		if (arm == HumanoidArm.RIGHT) {
			return mainRight ? client.player.getMainHandItem() : client.player.getOffhandItem();
		}
		return mainRight ? client.player.getOffhandItem() : client.player.getMainHandItem();
	}

	private static final class ArmState {
		private float weight;
		private float spring;
		private float springSpeed;
		private float wobbleTime;
		private float landingPunch;
		private float finLift;
		private float walkWeight;
		private float walkPhase;
		private float camLat;
		private float camLatSpeed;
		private float camVert;
		private float camVertSpeed;
		private float highFallTiltGate;
		private float highFallPitchDrive;
		private float prevYaw;
		private float prevPitch;
		/**
		 * False until the first live tick, and reset by tickDisabled, so the first camera delta
		 * after (re)enabling is zero instead of a jump from stale angles.
		 */
		private boolean cameraPrimed;
		private float prevWeight;
		private float prevSpring;
		private float prevWobbleTime;
		private float prevLandingPunch;
		private float prevLandingPitchVisual;
		private float prevFinLift;
		private float prevWalkWeight;
		private float prevWalkPhase;
		private float prevCamLat;
		private float prevCamVert;
		private float prevHighFallTiltGate;
		private float prevHighFallPitchDrive;
		private float jumpTiltCap;
		private float prevJumpTiltCap;
		private boolean prevHighFallMode;
		private boolean prevOnGround;
		/**
		 * Counts airborne live ticks, capped at 200, and resets to zero on ground or when
		 * disabled.
		 */
		private int airTicks;
		private float landingPitchVisual;

		void tick(Minecraft client, boolean enabled) {
			// The snapshot has to come before the early return and every update, so that sample()
			// always interpolates from the previous tick's value to the current one.
			this.prevWeight = this.weight;
			this.prevSpring = this.spring;
			this.prevWobbleTime = this.wobbleTime;
			this.prevLandingPunch = this.landingPunch;
			this.prevLandingPitchVisual = this.landingPitchVisual;
			this.prevFinLift = this.finLift;
			this.prevWalkWeight = this.walkWeight;
			this.prevWalkPhase = this.walkPhase;
			this.prevCamLat = this.camLat;
			this.prevCamVert = this.camVert;
			this.prevHighFallTiltGate = this.highFallTiltGate;
			this.prevHighFallPitchDrive = this.highFallPitchDrive;
			this.prevJumpTiltCap = this.jumpTiltCap;
			if (!enabled || client == null || client.player == null) {
				tickDisabled();
				return;
			}
			LocalPlayer player = client.player;
			float vy = (float) player.getDeltaMovement().y;
			float vx = (float) player.getDeltaMovement().x;
			float vz = (float) player.getDeltaMovement().z;
			float yaw = player.getYRot();
			float pitchLook = player.getXRot();
			boolean onGround = player.onGround();
			float fallDistance = (float) player.fallDistance;
			this.weight = Mth.lerp(rate(0.48f), this.weight, 1.0f);
			// Downward motion pushes the spring up; with vy = -0.5 this adds 0.5 * 0.32 * 2.16 =
			// 0.3456 to springSpeed before the restoring pull and damping act on it.
			this.springSpeed += (-vy * SPRING_INPUT * TICK_TIME_SCALE);
			this.springSpeed -= SPRING_GRAVITY * this.spring * TICK_TIME_SCALE;
			this.springSpeed *= (float) Math.pow(SPRING_DAMPING, TICK_TIME_SCALE);
			this.spring += this.springSpeed * TICK_TIME_SCALE;
			this.spring = Mth.clamp(this.spring, -2.2f, 2.8f);
			boolean justLanded = false;
			// Only the air-to-ground transition counts as a landing. It starts a full
			// landingPunch, halves the spring, and kicks springSpeed downward so the item dips.
			if (!this.prevOnGround && onGround) {
				this.landingPunch = 1.0f;
				this.spring *= 0.5f;
				this.springSpeed *= 0.45f;
				this.springSpeed -= 0.55f;
				this.spring -= 0.28f;
				justLanded = true;
				this.airTicks = 0;
			} else if (onGround) {
				this.airTicks = 0;
			} else {
				this.airTicks = Math.min(this.airTicks + 1, 200);
			}
			if (!justLanded) {
				this.landingPunch = Mth.lerp(rate(0.22f), this.landingPunch, 0.0f);
			}
			// Keep tilt readable while allowing smooth recovery after impacts.
			float landingRise = rate(0.07f);
			float landingFall = rate(0.11f);
			// Rises toward landingPunch more slowly than it falls toward it, so the landing tilt
			// builds gradually and releases a little faster.
			this.landingPitchVisual = Mth.lerp(this.landingPunch > this.landingPitchVisual ? landingRise : landingFall, this.landingPitchVisual, this.landingPunch);
			// Airborne and moving down faster than 0.005 per tick. The gate slides at 0.10 per
			// tick, so a full swing takes 10 ticks.
			float highFallTarget = (!onGround && (-vy) > 0.005f) ? 1.0f : 0.0f;
			this.highFallTiltGate = moveTowards(this.highFallTiltGate, highFallTarget, 0.10f);
			boolean highFallMode = (!onGround && (-vy) > 0.005f);
			if (highFallMode) {
				// Either source can saturate the drive; vy = -0.275 gives velNorm 0.5, and
				// fallDistance 8.5 gives distNorm 0.5.
				float velNorm = Mth.clamp((-vy - 0.05f) / 0.45f, 0.0f, 1.0f);
				float distNorm = Mth.clamp((fallDistance - 5.0f) / 7.0f, 0.0f, 1.0f);
				float targetDrive = Math.max(velNorm, distNorm);
				if (!this.prevHighFallMode) {
					// First entry into high fall keeps current spring impact momentum.
					float springSeed = Mth.clamp(Math.max(0.0f, this.spring) / 2.4f, 0.0f, 1.0f);
					this.highFallPitchDrive = Math.max(this.highFallPitchDrive, springSeed);
				}
				// Ease in strongly on downward acceleration, ease out slowly when velocity falls.
				float step = targetDrive >= this.highFallPitchDrive ? 0.03125f : 0.008333334f;
				this.highFallPitchDrive = moveTowards(this.highFallPitchDrive, targetDrive, step);
			} else {
				// Leave high-fall mode with a visible but gentle release arc.
				this.highFallPitchDrive = moveTowards(this.highFallPitchDrive, 0.0f, 1.0f / 15.0f);
			}
			if (!onGround) {
				// While airborne the cap keeps the largest spring-based pitch seen (the same 11.5
				// factor sample() uses). It decays only on the ground after the landing tick, so
				// the landing tilt isn't cut short.
				float jumpRef = Math.abs(this.spring * 11.5f);
				this.jumpTiltCap = Math.max(this.jumpTiltCap, jumpRef);
			} else if (!justLanded) {
				this.jumpTiltCap = Mth.lerp(rate(0.30f), this.jumpTiltCap, 0.0f);
			}
			float finTarget = (!onGround) ? 1.0f : 0.0f;
			this.finLift = Mth.lerp(rate(onGround ? 0.30f : 0.14f), this.finLift, finTarget);
			float horizontalSpeed = Mth.sqrt(vx * vx + vz * vz);
			// Walk weight ramps linearly from a speed of 0.02 to 0.12; a horizontal speed of 0.07
			// gives 0.5.
			float walkTarget = onGround && horizontalSpeed > 0.02f ? Mth.clamp((horizontalSpeed - 0.02f) / 0.10f, 0.0f, 1.0f) : 0.0f;
			this.walkWeight = Mth.lerp(rate(onGround ? 0.24f : 0.36f), this.walkWeight, walkTarget);
			// Phase advances 0.1296 per tick at rest and up to 0.4536 at full walk weight.
			this.walkPhase += 0.108f * (1.2f + this.walkWeight * 3.0f);
			if (!this.cameraPrimed) {
				this.prevYaw = yaw;
				this.prevPitch = pitchLook;
				this.cameraPrimed = true;
			}
			// wrapDegrees keeps a turn across the ±180 seam small; yaw going from 179 to -179
			// gives +2, not -358.
			float yawDelta = Mth.wrapDegrees(yaw - this.prevYaw);
			float pitchDelta = pitchLook - this.prevPitch;
			this.prevYaw = yaw;
			this.prevPitch = pitchLook;
			// Turns of 0.9 degrees or less per tick are ignored, so small aim jitter doesn't move
			// the item.
			float yawInput = Math.abs(yawDelta) > 0.9f ? yawDelta : 0.0f;
			float pitchInput = Math.abs(pitchDelta) > 0.9f ? pitchDelta : 0.0f;
			float sensitivity = 0.019f;
			float cameraSpring = 0.14f;
			// A 20-degree yaw change in one tick targets -0.38 lateral, clamped to ±1.1; the
			// camera spring then overshoots and settles against the 0.07 restoring term.
			float camLatTarget = Mth.clamp(-yawInput * sensitivity, -1.1f, 1.1f);
			float camVertTarget = Mth.clamp(-pitchInput * sensitivity, -1.0f, 1.0f);
			this.camLatSpeed += camLatTarget * cameraSpring * TICK_TIME_SCALE;
			this.camVertSpeed += camVertTarget * cameraSpring * TICK_TIME_SCALE;
			this.camLatSpeed -= 0.07f * this.camLat * TICK_TIME_SCALE;
			this.camVertSpeed -= 0.07f * this.camVert * TICK_TIME_SCALE;
			this.camLatSpeed *= (float) Math.pow(0.84f, TICK_TIME_SCALE);
			this.camVertSpeed *= (float) Math.pow(0.84f, TICK_TIME_SCALE);
			this.camLat += this.camLatSpeed * TICK_TIME_SCALE;
			this.camVert += this.camVertSpeed * TICK_TIME_SCALE;
			this.camLat = Mth.clamp(this.camLat, -1.1f, 1.1f);
			this.camVert = Mth.clamp(this.camVert, -1.0f, 1.0f);
			// Wobble speeds up with spring magnitude, so strong bounces wobble faster.
			this.wobbleTime += 0.108f * (1.1f + Math.abs(this.spring) * 0.7f);
			this.prevOnGround = onGround;
			this.prevHighFallMode = highFallMode;
		}

		/**
		 * Eases every value toward rest instead of snapping it. Clearing prevOnGround means that
		 * re-enabling while standing counts as a landing on the first live tick.
		 */
		void tickDisabled() {
			this.prevWeight = this.weight;
			this.prevSpring = this.spring;
			this.prevWobbleTime = this.wobbleTime;
			this.prevLandingPunch = this.landingPunch;
			this.prevLandingPitchVisual = this.landingPitchVisual;
			this.prevFinLift = this.finLift;
			this.prevWalkWeight = this.walkWeight;
			this.prevWalkPhase = this.walkPhase;
			this.prevCamLat = this.camLat;
			this.prevCamVert = this.camVert;
			this.prevHighFallTiltGate = this.highFallTiltGate;
			this.prevHighFallPitchDrive = this.highFallPitchDrive;
			this.prevJumpTiltCap = this.jumpTiltCap;
			this.weight = Mth.lerp(rate(0.28f), this.weight, 0.0f);
			this.springSpeed = Mth.lerp(rate(0.28f), this.springSpeed, 0.0f);
			this.spring = Mth.lerp(rate(0.28f), this.spring, 0.0f);
			this.landingPunch = Mth.lerp(rate(0.24f), this.landingPunch, 0.0f);
			this.landingPitchVisual = Mth.lerp(rate(0.12f), this.landingPitchVisual, this.landingPunch);
			this.finLift = Mth.lerp(rate(0.40f), this.finLift, 0.0f);
			this.walkWeight = Mth.lerp(rate(0.36f), this.walkWeight, 0.0f);
			this.walkPhase += 0.108f;
			this.camLatSpeed = Mth.lerp(rate(0.35f), this.camLatSpeed, 0.0f);
			this.camVertSpeed = Mth.lerp(rate(0.35f), this.camVertSpeed, 0.0f);
			this.camLat = Mth.lerp(rate(0.35f), this.camLat, 0.0f);
			this.camVert = Mth.lerp(rate(0.35f), this.camVert, 0.0f);
			this.highFallTiltGate = moveTowards(this.highFallTiltGate, 0.0f, 1.0f / 15.0f);
			this.highFallPitchDrive = moveTowards(this.highFallPitchDrive, 0.0f, 1.0f / 15.0f);
			this.jumpTiltCap = Mth.lerp(rate(0.32f), this.jumpTiltCap, 0.0f);
			this.wobbleTime += 0.108f;
			this.airTicks = 0;
			this.prevOnGround = false;
			this.cameraPrimed = false;
			this.prevHighFallMode = false;
		}

		/**
		 * Lerps each prev/current pair by the clamped partial tick, then combines them. Clamps
		 * keep weight-like values in 0..1 even if a lerp overshoots.
		 */
		FeedbackPose sample(HumanoidArm arm, float partialTicks) {
			float t = Mth.clamp(partialTicks, 0.0f, 1.0f);
			float w = Mth.clamp(Mth.lerp(t, this.prevWeight, this.weight), 0.0f, 1.0f);
			float s = Mth.lerp(t, this.prevSpring, this.spring);
			float wt = Mth.lerp(t, this.prevWobbleTime, this.wobbleTime);
			float punch = Mth.clamp(Mth.lerp(t, this.prevLandingPunch, this.landingPunch), 0.0f, 1.0f);
			// smoothStep01 turns the landing factor into an S curve; 0.25 becomes 0.15625.
			float landingPitch = smoothStep01(Mth.clamp(Mth.lerp(t, this.prevLandingPitchVisual, this.landingPitchVisual), 0.0f, 1.0f));
			float fin = Mth.clamp(Mth.lerp(t, this.prevFinLift, this.finLift), 0.0f, 1.0f);
			float walkW = Mth.clamp(Mth.lerp(t, this.prevWalkWeight, this.walkWeight), 0.0f, 1.0f);
			float walkT = Mth.lerp(t, this.prevWalkPhase, this.walkPhase);
			float camLatNow = Mth.lerp(t, this.prevCamLat, this.camLat);
			float camVertNow = Mth.lerp(t, this.prevCamVert, this.camVert);
			float wave = (float) Math.sin(wt * 8.2f) * 0.012f * w;
			float walkBob = (float) Math.sin(walkT) * 0.5f * walkW;
			float walkRoll = (float) Math.sin(walkT + 0.75f) * 3.0f * walkW;
			float camLatNorm = Mth.clamp(camLatNow / 1.1f, -1.0f, 1.0f);
			float camLatEased = easeInOutSigned(camLatNorm) * 1.1f;
			float camVertNorm = Mth.clamp(camVertNow, -1.0f, 1.0f);
			float camVertEased = easeInOutSigned(camVertNorm);
			// Mirrors lateral camera sway so both arms drift the same way on screen.
			float armSign = arm == HumanoidArm.LEFT ? -1.0f : 1.0f;
			float translateX = camLatEased * 0.24f * w * armSign;
			float translateY = (s * 0.62f - punch * 0.92f) * w + walkBob - camVertEased * 0.20f * w;
			float translateZ = s * 0.26f * w;
			float highFallTiltNow = Mth.clamp(Mth.lerp(t, this.prevHighFallTiltGate, this.highFallTiltGate), 0.0f, 1.0f);
			float highFallPitchDriveNow = Mth.clamp(Mth.lerp(t, this.prevHighFallPitchDrive, this.highFallPitchDrive), 0.0f, 1.0f);
			float jumpCapNow = Math.max(0.0f, Mth.lerp(t, this.prevJumpTiltCap, this.jumpTiltCap));
			float highFallMul = Mth.lerp(highFallTiltNow, 1.0f, 1.22f);
			float fallPitchSource = Math.max(0.0f, s);
			float fallPitchTerm = (fallPitchSource * 11.5f + highFallPitchDriveNow * 5.0f) * highFallMul * w;
			// As the landing tilt takes over, the fall pitch term is suppressed, so the two never
			// add up.
			fallPitchTerm *= (1.0f - landingPitch);
			float rawPitch = fallPitchTerm - landingPitch * 30.0f * w - camVertEased * 8.0f * w;
			// The normal cap of 8 degrees widens to 23 during a full landing, or to the jump cap
			// if that is larger.
			float pitchCap = Math.max(2.0f, Math.max(8.0f + landingPitch * 15.0f, jumpCapNow));
			float pitch = Mth.clamp(rawPitch, -pitchCap, pitchCap);
			float roll = (float) Math.sin(wt * 1.6f) * 1.8f * w + walkRoll + camLatEased * 5.0f * w;
			float stretchY = 1.0f + s * 0.028f * w + wave;
			float squashXZ = 1.0f - s * 0.024f * w - wave * 0.30f;
			// Scale stays between 0.94 and 1.08 vertically and between 0.92 and 1.05 horizontally,
			// whatever the spring value.
			stretchY = Mth.clamp(stretchY, 0.94f, 1.08f);
			squashXZ = Mth.clamp(squashXZ, 0.92f, 1.05f);
			// X and Z share the same squash value, so the item deforms evenly around its vertical
			// axis.
			return new FeedbackPose(translateX, translateY, translateZ, pitch, roll, squashXZ, stretchY, squashXZ, fin, Math.abs(s) * w);
		}

		/**
		 * Converts a per-tick blend fraction into one scaled by TICK_TIME_SCALE; the base is
		 * clamped below 1 so the power stays positive.
		 */
		private static float rate(float base) {
			float b = Mth.clamp(base, 0.0f, 0.999f);
			return 1.0f - (float) Math.pow(1.0f - b, TICK_TIME_SCALE);
		}

		/**
		 * Cosine ease on the magnitude with the sign kept; 0.5 maps to 0.5, and -0.25 maps to
		 * about -0.146.
		 */
		private static float easeInOutSigned(float x) {
			float a = Mth.clamp(Math.abs(x), 0.0f, 1.0f);
			float eased = 0.5f - 0.5f * (float) Math.cos(Math.PI * a);
			return Math.signum(x) * eased;
		}

		/**
		 * Steps by |step| without overshooting the target; a negative step is treated as positive.
		 */
		private static float moveTowards(float current, float target, float step) {
			float s = Math.abs(step);
			if (current < target) {
				return Math.min(current + s, target);
			}
			return Math.max(current - s, target);
		}

		private static float smoothStep01(float t) {
			float x = Mth.clamp(t, 0.0f, 1.0f);
			return x * x * (3.0f - 2.0f * x);
		}
	}

	/**
	 * Values sample() produces for one arm: translations, pitch and roll in degrees, per-axis
	 * scale, fin lift in 0..1, and the weighted spring magnitude as impactWave.
	 */
	record FeedbackPose(
		float translateXUnits,
		float translateYUnits,
		float translateZUnits,
		float pitchDeg,
		float rollDeg,
		float scaleX,
		float scaleY,
		float scaleZ,
		float finLift,
		float impactWave
	) {
		/**
		 * True when every component is within 0.0001 of rest: zero offsets and angles, unit scale,
		 * no fin lift and no impact wave.
		 */
		boolean isIdentity() {
			return Math.abs(this.translateXUnits) < 0.0001f
				&& Math.abs(this.translateYUnits) < 0.0001f
				&& Math.abs(this.translateZUnits) < 0.0001f
				&& Math.abs(this.pitchDeg) < 0.0001f
				&& Math.abs(this.rollDeg) < 0.0001f
				&& Math.abs(this.scaleX - 1.0f) < 0.0001f
				&& Math.abs(this.scaleY - 1.0f) < 0.0001f
				&& Math.abs(this.scaleZ - 1.0f) < 0.0001f
				&& Math.abs(this.finLift) < 0.0001f
				&& Math.abs(this.impactWave) < 0.0001f;
		}
	}
}
