/*
 * Checks the robot's geometry and event handlers by calling them directly on Probe, a subclass
 * with fixed position, headings and field size that records movement, gun, fire and scan commands
 * as strings. Each test compares those strings or returned angles with expected values. The mode
 * tests queue an event and call the mode method, so the handlers and assertions run while that
 * mode is active.
 */
package com.blogspot.velrofen;

import static java.lang.Math.toRadians;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;

/** The rules that the robot's jobs rest on, checked outside a battle. */
class DestrobotMalinRulesTest {
	/** Stands still on an 800x600 field and records its commands; its first move runs the event, the others hit a wall. */
	static class Probe extends DestrobotMalin {
		final double x, y, heading, gunHeading;
		final List<String> commands = new ArrayList<>();
		Runnable event;

		Probe(double x, double y, double heading, double gunHeading) {
			this.x = x;
			this.y = y;
			this.heading = heading;
			this.gunHeading = gunHeading;
		}
		public double getX() { return x; }
		public double getY() { return y; }
		public double getHeading() { return heading; }
		public double getGunHeading() { return gunHeading; }
		public double getBattleFieldWidth() { return 800; }
		public double getBattleFieldHeight() { return 600; }
		public void turnLeft(double degrees) { commands.add("left " + degrees); }
		public void turnRight(double degrees) { commands.add("right " + degrees); }
		public void turnGunRight(double degrees) { commands.add("gun " + degrees); }
		public void back(double distance) { commands.add("back " + distance); }
		public void fire(double power) { commands.add("fire " + power); }
		public void scan() { commands.add("scan"); }
		public void stop() {}
		public void resume() {}
		public void setBodyColor(Color color) {}
		public void setBulletColor(Color color) {}
		public void ahead(double distance) {
			// The event is cleared before it runs, so an ahead called from inside it delivers a
			// wall hit instead of running it again.
			Runnable next = event;
			event = null;
			if (next != null)
				next.run();
			else
				onHitWall(new HitWallEvent(0));
		}
	}

	static ScannedRobotEvent scanned(double distance) {
		// Target at energy 100, dead ahead at the given distance, heading 0 and not moving.
		return new ScannedRobotEvent("sample.Fire", 100, 0, distance, 0, 0);
	}

	/**
	 * Corner is the compass angle to the corner in the heading's quadrant: from (400, 300) at
	 * heading 10, atan2(400, 300) = 53.13. Distance runs along the heading to the first wall, 300
	 * / cos 10 = 304.63. Heading plus bearing is always a multiple of 90, such as 10 + 80 = 90;
	 * the empty cell gives null.
	 */
	@ParameterizedTest
	@CsvSource({
		"400, 300, 10, 53.13, 304.63, 80",
		"400, 300, 60, 53.13, 461.88, -60",
		"400, 300, 135, 126.87, 424.26, ",
		"400, 300, 330, 306.87, 346.41, -60",
		"100, 500, 0, 81.87, 100, 90"})
	void cornerHeadingWallDistanceAndClosestWallBearing(double x, double y, double heading, double corner, double distance, Double bearing) {
		Probe robot = new Probe(x, y, heading, 0);
		assertEquals(corner, robot.getHeadingToCorner(), 0.01);
		assertEquals(distance, robot.getDistanceToWall(), 0.01);
		// At 135 both sides of the bearing's comparison are equal.
		if (bearing != null)
			assertEquals(bearing, robot.getBearingToClosestWall(), 1e-9);
	}

	@Test
	void nearestWallTurnAndGunAngle() {
		assertEquals(160, new Probe(0, 0, 0, 0).calculateWallBearing(200));
		// Heading plus result faces the nearest wall: 90 - 90 = 0 for the top wall 50 away, 45 +
		// 225 = 270 for the left wall; results are not normalised.
		assertEquals(-90, new Probe(400, 550, 90, 0).getBearingToWall());
		assertEquals(225, new Probe(100, 300, 45, 0).getBearingToWall());
		assertEquals(90, new Probe(750, 300, 0, 0).getBearingToWall());
		assertEquals(180, new Probe(400, 50, 0, 0).getBearingToWall());
		Probe robot = new Probe(400, 300, 350, 10);
		// Heading 350 plus bearing 30 less gun heading 10, left at 370.
		assertEquals(370, robot.getGunAimingAngle(350, 30, 10));
		robot.onHitRobot(new HitRobotEvent("sample.Crazy", toRadians(30), 50, false));
		robot.onRobotDeath(new RobotDeathEvent("sample.Crazy"));
		// Hit and death together record just one gun turn of 10, which is 370 less a full turn.
		assertEquals(List.of("gun 10.0"), robot.commands);
	}

	@Test
	void firePowerFallsWithDistanceInNormalMode() {
		Probe robot = new Probe(400, 300, 0, 0);
		robot.onScannedRobot(scanned(200));
		robot.onScannedRobot(scanned(650));
		robot.onScannedRobot(scanned(800));
		// (800 - 200) / 150 = 4 is recorded as asked, 650 gives 1, and 800 gives 0, so only a scan
		// follows.
		assertEquals(List.of("fire 4.0", "scan", "fire 1.0", "scan", "scan"), robot.commands);
	}

	@Test
	void secondModeFiresAtFullPowerAndScansWhenTheRobotItHitDies() {
		Probe robot = new Probe(400, 300, 0, 0);
		// Clearing after the hit leaves only the later events: at 650 it fires 3, not 1, and only
		// the first death of the robot it hit turns the gun and scans.
		robot.event = () -> {
			robot.onHitRobot(new HitRobotEvent("sample.Crazy", toRadians(30), 50, false));
			robot.commands.clear();
			robot.onScannedRobot(scanned(650));
			robot.onRobotDeath(new RobotDeathEvent("sample.Fire"));
			robot.onRobotDeath(new RobotDeathEvent("sample.Crazy"));
			robot.onRobotDeath(new RobotDeathEvent("sample.Crazy"));
			assertEquals(List.of("fire 3.0", "scan", "gun 0.0", "scan"), robot.commands);
		};
		robot.secondMode();
	}

	@Test
	void thirdModeBacksOffAndTurnsAlongTheClosestWallWhenItHitsARobot() {
		Probe robot = new Probe(400, 300, 60, 0);
		robot.event = () -> {
			robot.commands.clear();
			robot.onHitRobot(new HitRobotEvent("sample.Crazy", 0, 50, false));
			// Heading 60 turned by -60 faces 0, the closest-wall bearing for this spot in the
			// table test.
			assertEquals(List.of("back 50.0", "right -60.0"), robot.commands);
		};
		robot.thirdMode();
	}
}
