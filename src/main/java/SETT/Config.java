/*
 * Holds a phone profile as public static fields with default values: screen size, seven key codes,
 * a timeout, several sizes and many boolean switches. Nothing is final or checked, so any code can
 * overwrite a value at run time, and every reader then sees the change.
 */
package SETT;

/**
 * The phone profile: screen size, key codes and switches.
 */
public final class Config {
  public static boolean alertsEnabled = true;
  /**
   * The default screen is 176 wide by 220 high, so it is taller than it is wide.
   */
  public static int     screenWidth = 176;
  public static int     screenHeight = 220;
  public static boolean swapSoftKeyLabels = true;
  public static boolean flagC = false;
  public static boolean flagD = true;
  public static boolean flagE = false;
  public static int     sizeC = 14;
  public static boolean flagF = false;
  
  public static int     timeoutD = 3000;
  public static boolean flagG = true;
  public static int     offsetE = 0;
  /**
   * The key codes below together take each value from -1 to -7 exactly once.
   */
  public static int     keyLeftSoft = -6;
  /**
   * The soft keys take -6 and -7 and fire takes -5, which leaves -1 to -4 for the four arrows
   * below.
   */
  public static int     keyRightSoft = -7;
  public static int     keyFire = -5;
  public static int     keyUp = -1;
  public static int     keyDown = -2;
  public static int     keyLeft = -3;
  public static int     keyRight = -4;
  public static boolean flagH = false;
  public static boolean flagI = false;
  public static boolean flagJ = true;
  public static boolean flagK = false;
  
  public static boolean flagL = true;

  public static int     sizeM = 8;
  public static int     sizeN = 8;
  public static boolean flagM = true;
  public static boolean flagN = false;
  public static boolean flagO = false;
  public static boolean flagP = false;

  public static boolean flagQ = false;
  public static boolean flagR = false;
  public static boolean setSoundLengths = true;
  public static boolean flagT = true;
  public static boolean flagU = true;
  public static int     sizeO = 256;
  public static boolean flagV = false;
  public static boolean flagW = false;
  public static boolean flagX = false;
  public static int     sizeP = 25;


}// end of the class
