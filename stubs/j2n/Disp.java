/*
 * Stand-in for the j2n runtime's display bridge (the native host the j2n build runs in), not the
 * real runtime. wantKeyboard reports each request to show (kind 1 text, 2 number) or hide (0) the
 * native keyboard, and keeps the last one.
 */
package j2n;

public class Disp {
    public static int lastKind, lastArea;
    public static int requests;

    public static void wantKeyboard(int kind, int area) {
        lastKind = kind;
        lastArea = area;
        requests++;
        System.out.println("[j2n] wantKeyboard " + kind + " " + area);
    }
}
