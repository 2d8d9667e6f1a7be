/*
 * Robocode robot that drives in 150-pixel legs, veers off before walls and fires at scanned
 * robots. The run loop switches modes through shared flags. After four legs with no scan while one
 * opponent remains, it sweeps from wall to wall (second mode) until the fifth wall hit. With
 * several opponents it first drives once to the nearest wall (third mode) and then sweeps. Event
 * handlers read these flags to choose the fire power and to count the wall hits that end each
 * mode.
 */
package com.blogspot.velrofen;

import static java.lang.Math.acos;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;
import static robocode.util.Utils.normalRelativeAngleDegrees;

import java.awt.Color;

import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.Robot;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.WinEvent;

public class DestrobotMalin extends Robot {
	private double headingToCorner, headingToClosestCorner, distanceToWall;
	private double bearingToClosestWall, distanceToEnemy;
	/**
	 * Legs driven since the last scan; onScannedRobot resets it, so 4 means four legs with no
	 * robot seen.
	 */
	private int count;
	private boolean secondMode, thirdMode, moveTowardEnemyStarted;
	private int turnCount;
	private boolean hitWallInThirdMode;
	/**
	 * Acts as a once-per-battle guard: run clears it only at the start, and thirdMode increments
	 * it.
	 */
	private double thirdModeCount, bearingToWall;
	private String robotName;
	
	public void run(){
		count = 0;
		turnCount = 0;
		secondMode = false;
		thirdMode = false;
		moveTowardEnemyStarted = false;
		hitWallInThirdMode = false;
		thirdModeCount = 0;
		robotName = null;
		setColors(new Color(13, 51, 91), Color.white, Color.orange);
		while (true) {
			if (count == 4 && getOthers() == 1) {
				secondMode();
			}
			if(getOthers() > 1 && thirdModeCount == 0.0)
				thirdMode();
			setBodyColor( new Color(13, 51, 91) );
			// The distance is measured along the current heading, so the robot turns before the
			// next leg would reach the wall.
			if (getDistanceToWall() < 200) {
				onMinWallDistance();
			}
			ahead(150);
			count++;
		}
	}
	// Second Mode
	public void secondMode() {
		setBodyColor(new Color(67, 84, 73));
		secondMode = true;
		// Each ahead(10000) runs until a wall stops the robot; onHitWall turns it along the wall
		// and raises turnCount, so the fifth hit ends the loop.
		while(turnCount <= 4){
			// Bearing 0 points the gun, and the radar on it, along the drive direction.
			moveGun(0.0);
			ahead(10000);
		}
		endOfMode();
	}
	// Third Mode
	public void thirdMode(){
		setBodyColor(new Color(169, 47, 23));
		thirdMode = true;
		thirdModeCount++;
		turnRight(getBearingToWall());
		// onHitWall sets this flag on the first wall contact, and it is never cleared, which fits
		// the single run that thirdModeCount allows.
		while(!hitWallInThirdMode){
			moveGun(0.0);
			ahead(10000);
		}
		thirdMode = false;
		secondMode();
	}
	
	public void onScannedRobot(ScannedRobotEvent e) {
		count = 0;
		setBulletColor(getRandomColor());
		distanceToEnemy = e.getDistance();
		
		// Outside the special modes the power scales with distance; inside them the robot always
		// fires at full power.
		if(!secondMode && !thirdMode){
			distantFire(e);
		}
		else{
			fire(3.0);
		}
		scan();
	}
	public void onHitRobot(HitRobotEvent e) {
		// In third mode the robot backs off and faces a wall instead of aiming, which keeps its
		// run toward the wall going.
		if(!thirdMode)
			fireOnHit(e);
		else{
			back(50);
			turnRight(getBearingToClosestWall());
		}
	}
	
	public void onWin(WinEvent e){
		setBodyColor(new Color(240, 48, 79));
		// 3600 degrees is ten full radar turns.
		turnRadarRight(3600);
	}
	
	public void fireOnHit(HitRobotEvent e){
		if(secondMode){
			robotName = e.getName();
		}
		// The gun only turns here; the radar, which turns with it, then scans the robot and
		// triggers the fire.
		moveGun(e.getBearing());
	}
	
	public void onRobotDeath(RobotDeathEvent e){
		// Only the death of the rammed robot during the sweep matters; the gun then returns to the
		// drive direction.
		if(secondMode && robotName != null && robotName.equals(e.getName())){
			robotName = null;
			moveGun(0.0);
			scan();
		}
	}
	
	// Movement and Shooting Methods
	public double getGunAimingAngle(double robotHeading, double robotBearing, double gunHeading){
		// Worked case: heading 10, bearing 90 and gun heading 350 give -250, which moveGun
		// normalizes to a right turn of 110.
		return robotHeading + robotBearing - gunHeading;
	}
	public double getDistanceToEnemy(){
		return distanceToEnemy;
	}
	public void moveTowardEnemy(ScannedRobotEvent e){
		turnRight(e.getBearing());
		ahead(e.getDistance() / 3);
	}
	public void distantFire(ScannedRobotEvent e){
		if (e.getDistance() < 800){
			// Power falls linearly toward 800 pixels: 650 gives 1.0, and 200 gives 4.0, which
			// Robocode caps at 3.
			double firePower = (800 - e.getDistance()) / 150;
			fire(firePower);
		}
	}
	public Color getRandomColor(){
		// Each component lies in 0 to 254, because the random value is below 1 and the cast
		// truncates.
		return new Color(
		(int) (255 * Math.random()),
		(int) (255 * Math.random()),
		(int) (255 * Math.random()));
	}
	public void onMinWallDistance(){
		stop();
		double aW = getBearingToClosestWall();
		double aH = getHeading();
		nearWallMovement(aW, aH);
		resume();
	}
	// Bot Position Related Methods
	public void onHitWall(HitWallEvent e){
		stop();
		// These counters end the modes: five hits end the sweep, and one hit ends the third-mode
		// run.
		if(secondMode)
			turnCount++;
		if(thirdMode)
			hitWallInThirdMode = true;
		double aW = e.getBearing();
		double aH = getHeading();
		nearWallMovement(aW, aH);
		resume();
	}
	public void nearWallMovement(double aW, double aH){
		// On an axis heading, a wall at bearing 0 or 90 turns the robot left by 90, and a wall at
		// -90 turns it right by 90.
		if(((aW == 90) || (aW == 0)) && (((aH % 90) == 0) || (aH == 0))){
			turnLeft(90);
			moveGunLeftNearWall();
		}
		else if((aW == -90) && (((aH % 90) == 0) || (aH == 0))){
			turnRight(90);
			moveGunRightNearWall();
		}
		else if(90 > aW && aW > 0){
			// This moves the wall to bearing 90: with aW 30 the robot turns left 60, and the gun
			// swings away from the wall.
			turnLeft(90 - aW);
			moveGunLeftNearWall();
		}
		else{
			// With aW -30 the robot turns right 60, which leaves the wall at bearing -90.
			turnRight(90 - (0 - aW));
			moveGunRightNearWall();
		}
	}
	public void endOfMode(){
		count = 0;
		turnCount = 0;
		secondMode = false;
		thirdMode = false;
		moveTowardEnemyStarted = false;
		// Same case choice as nearWallMovement, but the body does not turn; secondMode is already
		// cleared, so the gun does swing.
		double aW = getBearingToClosestWall();
		double aH = getHeading();
		if(((aW == 90) || (aW == 0)) && (((aH % 90) == 0) || (aH == 0))){
			moveGunLeftNearWall();
		}
		else if((aW == -90) && (((aH % 90) == 0) || (aH == 0))){
			moveGunRightNearWall();
		}
		else if(90 > aW && aW > 0){
			moveGunLeftNearWall();
		}
		else{
			moveGunRightNearWall();
		}
	}
	public void moveGunLeftNearWall(){
		if(!secondMode)
			moveGun(-90);
	}
	public void moveGunRightNearWall(){
		if(!secondMode)
			moveGun(90);
	}
	public void moveGun(double bearing){
		// Values below 360 are normalized to -180..180; for example, heading 350, bearing 90 and
		// gun heading 0 give 440, which becomes 80.
		double gunAimingAngle = getGunAimingAngle(getHeading(), bearing, getGunHeading());
		if(gunAimingAngle != 0.0 || gunAimingAngle != 360.0){
			if (gunAimingAngle < 360)
				turnGunRight(normalRelativeAngleDegrees(gunAimingAngle));
			else
				turnGunRight(gunAimingAngle - 360);	
		}
	}
	// Wall Related methods
	public double getHeadingToCorner(){
		double Y = getBattleFieldHeight(),
		X = getBattleFieldWidth();
		double x = getX(),
			   y = getY();
		double aH = getHeading(),
			   aC;
		if(0 <= aH && aH < 90){
			// Angle of the north-east corner from north. From (400, 300) on an 800 by 600 field
			// this is acos(300/500) = 53.13.
			aC = toDegrees(acos((Y - y) / (sqrt(pow((X - x), 2) + pow((Y - y), 2)))));
		}
		else if(90 <= aH && aH < 180){
			aC = toDegrees(acos((X - x) / (sqrt(pow(y, 2) + pow((X - x), 2))))) + 90;
		}
		else if(180 <= aH && aH < 270){
			aC = toDegrees(acos(y / (sqrt(pow(x, 2) + pow(y, 2))))) + 180;
		}
		else{
			aC = toDegrees(acos(x / (sqrt(pow(x, 2) + pow((Y - y), 2))))) + 270;
		}
		headingToCorner = aC;
		return headingToCorner;
	}
	public double getHeadingToClosestCorner(){
		return headingToClosestCorner;
	}
	public double getDistanceToWall(){
		double Y = getBattleFieldHeight(),
		X = getBattleFieldWidth();
		double x = getX(),
			   y = getY();
		double aH = getHeading(),
		  	   aC = getHeadingToCorner();
		double z;
		
		// Before the corner heading the path meets the quadrant's first wall: from (400, 300),
		// heading 45 gives 300/cos 45 = 424.3, and heading 60 gives 400/sin 60 = 461.9.
		if(0 <= aH && aH < 90){
			if(aH <= aC)
				z = (Y - y) / (cos(toRadians(aH)));
			else
				z = (X - x) / (sin(toRadians(aH)));
		}
		else if(90 <= aH && aH < 180){
			if(aH <= aC)
				z = (X - x) / (cos(toRadians(aH - 90)));
			else
				z = (y) / (sin(toRadians(aH - 90)));
		}
		else if(180 <= aH && aH < 270){	
			if(aH <= aC)
				z = (y) / (cos(toRadians(aH - 180)));
			else
				z = (x) / (sin(toRadians(aH - 180)));
		}
		else{
			if(aH <= aC) 
				z = (x) / (cos(toRadians(aH - 270)));
			else
				z = (Y - y) / (sin(toRadians(aH - 270)));	
		}
		distanceToWall = z;
		return distanceToWall;
	}
	public double getBearingToClosestWall(){
		double z = getDistanceToWall();
		double aH = getHeading();
		double aW;
		if(0 <= aH && aH < 90){
			// For positive z this compares cos with sin of the offset: heading 60 gives -60
			// (north), and heading 10 gives 80 (east).
			if((z * cos(toRadians(aH))) < (z * sin(toRadians(aH))))
				aW = 0 - aH;
			else
				aW = 90 - aH;
		}
		else if(90 <= aH && aH < 180){
			if((z * cos(toRadians(aH - 90))) < (z * sin(toRadians(aH - 90))))
				aW = 0 - (aH - 90);
			else
				aW = 180 - aH;
		}
		else if(180 <= aH && aH < 270){
			if((z * cos(toRadians(aH - 180))) < (z * sin(toRadians(aH - 180))))
				aW = 0 - (aH - 180);
			else
				aW = 270 - aH;
		}
		else{
			if((z * cos(toRadians(aH - 270))) < (z * sin(toRadians(aH - 270))))
				aW = 0 - (aH - 270); 
			else
				aW = 360 - aH;
		}
		bearingToClosestWall = aW;
		return bearingToClosestWall;
	}
	public double getBearingToWall(){
		double Y = getBattleFieldHeight(),
		X = getBattleFieldWidth();
		double x = getX(),
			   y = getY();
		double aH = getHeading(),
		       aW;
		
		// The wall whose gap is strictly the smallest wins; ties fall through to the later
		// branches and finally to west.
		if(((Y - y) < (X -x)) && ((Y - y) < y) && ((Y -y) < x)){
			aW = calculateWallBearing(aH);
		}
		else if(((X- x) < y) && ((X - x) < x) && ((X -x) < (Y - y))){
			aW = calculateWallBearing(aH - 90);
		}
		else if(((y) < x) && ((y) < (Y - y)) && ((y) < (X -x))){
			aW = calculateWallBearing(aH - 180);
		}
		else{
			aW = calculateWallBearing(aH - 270);
		}
		bearingToWall = aW;
		return bearingToWall;
	}
	
	public double calculateWallBearing(double headingToBearing){
		double aW = 0 - headingToBearing;
		if(aW < -180){
			// Heading 300 toward north gives 60 rather than -300; heading 10 toward west stays
			// 260.
			aW = 360 - headingToBearing;
		}
		return aW;
	}
}
