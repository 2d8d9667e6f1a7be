/*
 * Runs two battles once before all tests, a 20-round duel against a sitting target and a 5-round
 * melee, then checks the robot's behaviour from the recorded turn snapshots alone. battle adds a
 * listener that opens a new list at each round start and appends every turn end, so a round's list
 * begins with its start state. The tests share these static lists and only read them; the gun test
 * needs a fixed starting layout and runs its own one-round battle through the same method. The
 * tests tell which behaviour is active by body colour.
 */
package com.blogspot.velrofen;

import static java.lang.Math.abs;
import static java.lang.Math.min;
import static java.lang.Math.toDegrees;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static robocode.control.snapshot.RobotState.ACTIVE;
import static robocode.control.snapshot.RobotState.DEAD;
import static robocode.control.snapshot.RobotState.HIT_ROBOT;
import static robocode.control.snapshot.RobotState.HIT_WALL;
import static robocode.util.Utils.normalRelativeAngle;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSetup;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.RoundStartedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;

/**
 * Runs the robot in the real Robocode engine on an 800x600 field against sample robots and reads
 * each turn that the engine reports. The robot is listed first, so it is robot 0 of each turn.
 */
class DestrobotMalinBattleTest {
	/**
	 * Body colours as the packed RGB ints the snapshots report; the tests treat NAVY as normal
	 * fighting, OLIVE as driving wall to wall, RUST as the melee opening and PINK as the win
	 * display.
	 */
	static final int NAVY = new Color(13, 51, 91).getRGB(), OLIVE = new Color(67, 84, 73).getRGB(),
		RUST = new Color(169, 47, 23).getRGB(), PINK = new Color(240, 48, 79).getRGB();
	/**
	 * Set once in fight, so every test reads the same battles.
	 */
	static RobocodeEngine engine;
	static List<List<ITurnSnapshot>> duel, melee;

	@BeforeAll
	static void fight() {
		RobocodeEngine.setLogMessagesEnabled(false);
		engine = new RobocodeEngine();
		duel = battle("sample.SittingDuck", 20, null);
		melee = battle("sample.Walls,sample.SpinBot,sample.Crazy,sample.Fire", 5, null);
	}

	/** The turns of each round, from the start. */
	static List<List<ITurnSnapshot>> battle(String others, int rounds, RobotSetup[] setups) {
		List<List<ITurnSnapshot>> turns = new ArrayList<>();
		BattleAdaptor recorder = new BattleAdaptor() {
			public void onRoundStarted(RoundStartedEvent e) {
				turns.add(new ArrayList<>(List.of(e.getStartSnapshot())));
			}
			public void onTurnEnded(TurnEndedEvent e) {
				turns.get(turns.size() - 1).add(e.getTurnSnapshot());
			}
		};
		engine.addBattleListener(recorder);
		// After the round count come inactivity time 450, gun cooling rate 0.1, sentry border 100
		// and unhidden names; true makes the call wait until the battle is over.
		engine.runBattle(new BattleSpecification(new BattlefieldSpecification(800, 600), rounds, 450, 0.1, 100, false,
			engine.getLocalRepository("com.blogspot.velrofen.DestrobotMalin*," + others), setups), true);
		// Removing the listener keeps a later battle's rounds out of this list.
		engine.removeBattleListener(recorder);
		return turns;
	}

	static IRobotSnapshot me(List<ITurnSnapshot> round, int turn) {
		return round.get(turn).getRobots()[0];
	}

	/** Degrees from heading b to heading a, both in radians, from -180 to 180. */
	static double between(double a, double b) {
		return toDegrees(normalRelativeAngle(a - b));
	}

	@Test
	void fightsInItsColoursMovingAhead150AtATime() {
		int moves = 0;
		for (List<ITurnSnapshot> round : duel) {
			IRobotSnapshot r = me(round, 1);
			assertEquals(List.of(NAVY, Color.white.getRGB(), Color.orange.getRGB()), List.of(r.getBodyColor(), r.getGunColor(), r.getRadarColor()));
			// The first move ends when the robot slows to 2 or less, unless it hits something first.
			double moved = 0, speed = 0;
			// Each turn's absolute velocity is the distance covered that turn, so moved is the
			// distance so far; a round where the robot stops being active first is skipped and not
			// counted.
			for (int i = 0; i < round.size() && me(round, i).getState() == ACTIVE; i++) {
				double v = abs(me(round, i).getVelocity());
				moved += v;
				if (v < speed && v <= 2) {
					assertEquals(150, moved, 1e-6);
					moves++;
					break;
				}
				speed = v;
			}
		}
		assertTrue(moves > 0);
	}

	@Test
	void firesHarderAtCloserRobotsWithANewColourEachScan() {
		// A bullet appears in every snapshot until it explodes, so round plus id counts each shot
		// once, and as many colours as shots means no two shots share a colour.
		Set<String> shots = new HashSet<>();
		Set<Integer> colours = new HashSet<>();
		for (List<ITurnSnapshot> round : duel)
			for (int i = 1; i < round.size(); i++)
				for (IBulletSnapshot b : round.get(i).getBullets())
					if (b.getOwnerIndex() == 0 && !b.isExplosion() && shots.add(round.get(i).getRound() + " " + b.getBulletId())) {
						colours.add(b.getColor());
						// Positions come from the turn before the bullet first appears, and power
						// is checked only in normal colours: 350 apart gives (800 - 350) / 150 =
						// 3, 650 apart gives 1, and the result is held between 0.1 and 3.
						IRobotSnapshot r = me(round, i - 1), duck = round.get(i - 1).getRobots()[1];
						if (me(round, i).getBodyColor() == NAVY)
							assertEquals(Math.max(0.1, min(3, (800 - Math.hypot(duck.getX() - r.getX(), duck.getY() - r.getY())) / 150)), b.getPower(), 0.01);
					}
		assertTrue(shots.size() > 1);
		assertEquals(shots.size(), colours.size());
	}

	@Test
	void turnsAlongAWallOnlyNearOneAndSwingsItsGunAQuarterTurn() {
		int turns = 0;
		for (List<ITurnSnapshot> round : duel)
			for (int i = 1, j = 1; i < round.size(); i++) {
				IRobotSnapshot r = me(round, i - 1), before = me(round, Math.max(0, i - 2));
				// Only the first turn of a body turn counts: the heading changes now but did not
				// change on the turn before.
				if (me(round, i).getBodyColor() != NAVY || me(round, i).getBodyHeading() == r.getBodyHeading()
					|| r.getBodyHeading() != before.getBodyHeading())
					continue;
				// How far the wall straight ahead is.
				double dx = Math.sin(r.getBodyHeading()), dy = Math.cos(r.getBodyHeading());
				// Heading 0 is north and angles run clockwise, so sin and cos are the x and y
				// steps; each axis divides the gap to the wall it heads for, and 1e9 rules out an
				// axis it moves parallel to. E.g. heading east at x 700 gives 100.
				double wallAhead = min(abs(dx) < 1e-9 ? 1e9 : ((dx > 0 ? 800 : 0) - r.getX()) / dx, abs(dy) < 1e-9 ? 1e9 : ((dy > 0 ? 600 : 0) - r.getY()) / dy);
				assertTrue(r.getState() == HIT_WALL || before.getState() == HIT_WALL || wallAhead < 200);
				// The turn and the gun's swing are done when it moves again.
				for (j = i; j < round.size() - 1 && me(round, j).getVelocity() == 0;)
					j++;
				// A turn still unfinished when the round ends is skipped.
				if (me(round, j).getVelocity() == 0)
					continue;
				assertEquals(0, Math.IEEEremainder(toDegrees(me(round, j).getBodyHeading()), 90), 1e-6);
				if (me(round, j).getBodyColor() == NAVY)
					assertEquals(90, abs(between(me(round, j).getGunHeading(), me(round, j).getBodyHeading())), 1e-6);
				turns++;
			}
		assertTrue(turns > 0);
	}

	@Test
	void turnsItsGunOntoTheRobotItRunsInto() {
		// The target sits 20 to the right and 60 ahead of the robot, which faces north, so driving
		// forward runs into it.
		List<ITurnSnapshot> round = battle("sample.SittingDuck", 1,
			new RobotSetup[] {new RobotSetup(400.0, 300.0, 0.0), new RobotSetup(420.0, 360.0, 0.0)}).get(0);
		int hit = 0;
		while (me(round, hit).getState() != HIT_ROBOT)
			hit++;
		IRobotSnapshot r = me(round, hit), duck = round.get(hit).getRobots()[1];
		// atan2 of x over y gives a bearing clockwise from north, like the headings; 30 turns
		// after the hit the gun must be within 6 degrees of it.
		double bearing = Math.atan2(duck.getX() - r.getX(), duck.getY() - r.getY());
		assertEquals(0, between(me(round, hit + 30).getGunHeading(), bearing), 6);
	}

	@Test
	void drivesWallToWallWithItsGunForwardInSecondModeUntilTheFifthWallHit() {
		// The tallies cover all wall-to-wall turns; hits counts wall hits within one such stretch
		// and resets on any other colour.
		int ended = 0, moving = 0, forward = 0;
		for (List<ITurnSnapshot> round : duel)
			for (int i = 1, hits = 0; i < round.size(); i++) {
				IRobotSnapshot r = me(round, i), last = me(round, i - 1);
				if (r.getBodyColor() == OLIVE) {
					moving += r.getVelocity() != 0 ? 1 : 0;
					forward += r.getVelocity() != 0 && abs(between(r.getGunHeading(), r.getBodyHeading())) < 1e-6 ? 1 : 0;
					hits += r.getState() == HIT_WALL ? 1 : 0;
					continue;
				}
				// A wall hit that comes while an event holds the robot up may never reach it.
				if (last.getBodyColor() == OLIVE && r.getBodyColor() == NAVY) {
					// Switching back to normal colours needs at least five wall hits in the
					// stretch just ended.
					assertTrue(hits >= 5);
					ended++;
				}
				hits = 0;
			}
		// Running into the robot it shoots at turns the gun away for a while.
		assertTrue(ended > 0 && forward > 0.9 * moving);
	}

	@Test
	void opensEachMeleeRoundOnceByDrivingToTheNearestWall() {
		int reached = 0;
		for (List<ITurnSnapshot> round : melee) {
			IRobotSnapshot r = me(round, 0);
			// Gaps to the top, right, bottom and left walls, in that order so 90 times the index
			// is the heading facing that wall; a tie keeps the earlier wall. From (700, 300) the
			// gaps are 300, 100, 300, 700, giving 90.
			double[] gaps = {600 - r.getY(), 800 - r.getX(), r.getY(), r.getX()};
			int nearest = 0, i = 0;
			for (int w = 1; w < 4; w++)
				if (gaps[w] < gaps[nearest])
					nearest = w;
			while (i < round.size() - 1 && me(round, i).getVelocity() == 0)
				assertEquals(RUST, me(round, i++).getBodyColor());
			// A robot that runs into it first makes it back off and turn elsewhere.
			if (me(round, i).getVelocity() > 0 && ++reached > 0)
				assertEquals(90 * nearest, toDegrees(me(round, i).getBodyHeading()), 1e-6);
			// The opening colour must give way to the wall-to-wall colour and not come back that
			// round.
			while (i < round.size() - 1 && me(round, i).getBodyColor() == RUST)
				i++;
			assertTrue(i == round.size() - 1 || me(round, i).getBodyColor() == OLIVE);
			for (; i < round.size() - 1; i++)
				assertTrue(me(round, i).getBodyColor() != RUST);
		}
		assertTrue(reached > 0);
	}

	@Test
	void turnsPinkAndSpinsItsRadarWhenItWins() {
		int wins = 0;
		for (List<ITurnSnapshot> round : duel) {
			int i = 0;
			// A round counts as a win only if the target dies and the robot is still alive on that
			// turn.
			while (i < round.size() - 1 && round.get(i).getRobots()[1].getState() != DEAD)
				i++;
			if (me(round, i).getState() == DEAD || round.get(i).getRobots()[1].getState() != DEAD)
				continue;
			while (me(round, i).getBodyColor() != PINK)
				i++;
			IRobotSnapshot a = me(round, i), b = me(round, i + 1);
			// The radar's angle to the gun grows by 45 degrees from one pink turn to the next.
			assertEquals(45, between(b.getRadarHeading() - b.getGunHeading(), a.getRadarHeading() - a.getGunHeading()), 1e-6);
			wins++;
		}
		assertTrue(wins > 0);
	}
}
