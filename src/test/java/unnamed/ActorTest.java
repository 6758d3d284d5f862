package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import main.GameCore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Actor looks and effects: trees, halo sparks, sitting units, name icons, mounts, friends. */
@SuppressWarnings("unchecked")
public class ActorTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start(240, 320);
    }

    static int[] pixels(Image im) {
        int[] px = new int[im.getWidth() * im.getHeight()];
        im.getRGB(px, 0, im.getWidth(), 0, 0, im.getWidth(), im.getHeight());
        for (int i = 0; i < px.length; i++) px[i] &= 0xFFFFFF;
        return px;
    }

    static boolean seen(final int rgb) throws Exception {
        return Game.until(new Game.Check() { public boolean ok() throws Exception { return Game.count(Game.frame(), rgb) > 0; } });
    }

    /** CayRong: a low tree is drawn as it is, a 600 one tinted with creatures around, 1000 runs the show. */
    @Test
    public void treesByLevel() throws Exception {
        Game.map(1);
        assertEquals(3, Registry.trees.size());
        Game.me().setPosition(150, 200);
        Thread.sleep(300);
        int[] px = Game.frame();
        assertTrue("plain tree", Game.count(px, 0x2E7D32) > 1000);
        int cx = 9 * 24 - Cam.x(), cy = 5 * 24 - 30 - Cam.y();
        assertTrue("tinted tree", px[cy * 240 + cx] != 0x2E7D32 && px[cy * 240 + cx] != 0x5DA130);
        assertTrue("creature", seen(0x8060E0) || seen(0x6040C0));
    }

    /** HaoQuang: sparks twinkle on a halo after 2 s; 119/40's halo byte turns them off. */
    @Test
    public void haloSparks() throws Exception {
        Game.map(0);
        Game.me().setPosition(330, 130);
        Thread.sleep(2100);
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception {
            int[] px = Game.frame();
            return Game.count(px, 0xFFF1A6) + Game.count(px, 0xBDF3FF) + Game.count(px, 0xFFC9F2) > 0; } }));
        Game.server.command("119 40 2 1 0");
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return !HaoQuang.bat; } }));
        for (int i = 0; i < 20; i++) {
            int[] px = Game.frame();
            assertEquals(0, Game.count(px, 0xFFF1A6) + Game.count(px, 0xBDF3FF) + Game.count(px, 0xFFC9F2));
            Thread.sleep(50);
        }
        Game.server.command("119 40 2 1 1");
    }

    /** NgoiNgang: a sitting actor's units make one composite; without their frames each unit is drawn. */
    @Test
    public void sittingUnitsComposite() {
        Actor a = new Actor();
        a.units.addElement(new Effect(10, (short) 4101));
        a.units.addElement(new Effect(20, (short) 4201));
        a.sit = true;
        Image im = Image.createImage(80, 100);
        a.paint(im.getGraphics(), 40, 90, false);
        int[] px = pixels(im);
        assertEquals("no raw unit", 0, Game.count(px, 0xC04040));
        assertTrue("composite drawn", px.length - Game.count(px, 0xFFFFFF) > 50);
        a.units.addElement(new Effect(21, (short) 4999));   // a unit without art: no composite
        im = Image.createImage(80, 100);
        a.paint(im.getGraphics(), 40, 90, false);
        assertTrue("units drawn one by one", Game.count(pixels(im), 0xC04040) > 100);
    }

    /** TenIcon: 119/58 puts an icon beside a name and takes it away. */
    @Test
    public void nameIcon() throws Exception {
        Game.map(0);
        Game.me().setPosition(330, 130);
        Game.server.command("119 58 1 0 1 0 0 1 254 11 185");      // Mai (510): frame 3001
        assertTrue(seen(0xE04080));
        Game.server.command("119 58 0 0 1 0 0 1 254 255 255");     // frame -1 removes it
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return Game.count(Game.frame(), 0xE04080) == 0; } }));
    }

    /** XuongThu: the mount button calls the beast, then sends it away with the leaving animation. */
    @Test
    public void mountButton() throws Exception {
        Game.map(0);
        Game.frame();
        assertTrue(XuongThu.cham(120, 8));
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return Game.me().mount != 0; } }));
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { Game.frame(); return XuongThu.cham(120, 8); } }));
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return Game.me().mount == 0; } }));
        assertTrue("beam of the leaving beast", seen(0x8F62FF));
    }

    /** BanBeVe: the friends screen draws each friend's frame 5 px in, and the badge after the level. */
    @Test
    public void friendsScreen() throws Exception {
        Game.map(0);
        new LobbyScene(MapState.current()).mo(3);
        final FriendScene f = (FriendScene) GameCore.scene;
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return f.friends.size() >= 2; } }));
        int[] px = Game.frame();
        assertEquals(0x60A0E0, px[40 * 240 + 11]);
        assertFalse(px[40 * 240 + 9] == 0x60A0E0);
        int x = 71 + GameCore.metrics.levelOffset(((Actor) f.friends.elementAt(0)).level);
        assertEquals(0xE0C040, px[(34 - 15 - 120 + GameConstants.viewHeight / 2 + 2) * 240 + x + 2]);
        GameCore.scene = MapState.current();
    }
}
