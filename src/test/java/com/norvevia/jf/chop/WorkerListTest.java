/*
 * Drives the worker side under Robolectric: the task list opened from Main, with its pages and
 * load-more button, the filter screen that narrows by task type and distance, and one task's
 * detail with its pictures, description and map pin. Before each test an owner signs up and signs
 * out, fine location is granted and the GPS fix is set to this test's random place. Task rows are
 * then created under that owner at or near the place, so location queries find only this test's
 * rows. Titles start with a unique run prefix and mine() keeps only those, so other rows in the
 * backend do not upset the order checks.
 */
package com.norvevia.jf.chop;

import static com.norvevia.jf.chop.Backend.await;
import static com.norvevia.jf.chop.Backend.click;
import static com.norvevia.jf.chop.Backend.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

/** Browsing and filtering tasks (Worker_List, Worker_Filter), one task's detail. */
@RunWith(RobolectricTestRunner.class)
public class WorkerListTest {

    // Each test's worker and tasks are at a place of their own, so that no other rows are near them.
    final double LAT = -50 + 100 * Math.random();
    /**
     * LAT falls in [-50, 50) and LNG in [-170, 170), so the offsets of up to 2 degrees used below
     * still give valid coordinates; as instance fields, they get new values for each test, because
     * JUnit makes a new instance per test.
     */
    final double LNG = -170 + 340 * Math.random();

    String ownerId;
    String ownerEmail;

    @Before
    public void ownerAndWorkerPhone() throws Exception {
        ParseUser owner = Backend.signUp(Backend.unique("Owner"));
        ownerId = owner.getObjectId();
        ownerEmail = owner.getEmail();
        // Signed out again, so the screens below are viewed with no current user.
        ParseUser.logOut();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps(true);
    }

    /** Turns the phone's location on, with a fix at LAT, LNG, or off. */
    private void gps(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        // Network location is turned off both ways, so GPS is the only provider that can be
        // enabled.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        here.setTime(System.currentTimeMillis());
        // Off means no last known fix as well as a disabled provider.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, on ? here : null);
    }

    @Test
    public void listShowsOpenTasksNewestFirstLoadsMoreAndKeepsToTheWorkersArea() throws Exception {
        String run = Backend.unique("list");
        JSONObject pic = picture(2);
        // The oldest row, about 5.6 km north; with 21 newer open rows after it, it falls outside
        // the first page of 20.
        task("Task 1", run + "-oldest", "New task", LAT + 0.05, LNG, pic);
        for (String status : new String[]{"Deleted", "Paid", "Cancel & refund", "Offer accepted"}) {
            // Closed statuses, created after the oldest row, must never appear in the list.
            task("Task 1", run + status, status, LAT, LNG + 0.05, pic);
        }
        List<String> expected = new ArrayList<>();
        // Twenty open rows; expected is built by inserting at the front, so it runs newest first:
        // -19, -18 ... -0.
        for (int i = 0; i < 20; i++) {
            // Types cycle Task 1 to Task 8 (i % 8 + 1), and the status alternates between "New
            // task" for even i and "1 offer received" for odd i; both count as open.
            task("Task " + (i % 8 + 1), run + "-" + i, i % 2 == 0 ? "New task" : "1 offer received", LAT, LNG, pic);
            expected.add(0, run + "-" + i);
        }
        // The newest row, 2 degrees of latitude away (about 222 km); it tops expected, which now
        // runs -far, -19 ... -0.
        task("Task 1", run + "-far", "New task", LAT + 2.0, LNG, pic);
        expected.add(0, run + "-far");

        // Location off: every open task, newest first, 20 a page.
        gps(false);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        click(main, R.string.main_workerList);
        Worker_List list = Robolectric.buildActivity(Worker_List.class, next(Worker_List.class)).setup().get();
        ListView view = list.findViewById(R.id.Worker_List_List);
        await("the list", () -> view.getAdapter() != null);
        // With no fix, the list covers all tasks and a toast says so.
        assertEquals(list.getString(R.string.worker_list_allTask), ShadowToast.getTextOfLatestToast());
        List<String> mine = mine(list, run);
        // The page may mix in other runs' rows, so only this run's titles are compared, as a
        // prefix of expected.
        assertEquals(expected.subList(0, mine.size()), mine);
        assertFalse(mine.contains(run + "-oldest"));
        int last = view.getAdapter().getCount() - 1;
        // The last adapter row is the load-more button, found by an id equal to its own position.
        Button more = view.getAdapter().getView(last, null, view).findViewById(last);
        assertEquals(View.VISIBLE, more.getVisibility());
        Backend.layOut(view);
        more.performClick();
        view.scrollListBy(400); // a scroll while the list reloads
        // The next page has loaded once the adapter has grown past the button's old position.
        await("the next page", () -> view.getAdapter().getCount() > last + 1);
        expected.add(run + "-oldest");
        // After the second page, this run's rows read -far, -19 ... -0, then -oldest.
        assertEquals(expected, mine(list, run));

        // Location known: only the tasks within 150 km of the worker.
        gps(true);
        // A fresh list with the fix known; the far row, about 222 km away, is beyond the 150 km
        // radius.
        Worker_List near = Robolectric.buildActivity(Worker_List.class, new Intent()).setup().get();
        await("the list near the worker", () -> !near.taskTitle.isEmpty());
        mine = mine(near, run);
        assertFalse(mine.contains(run + "-far"));
        // subList(1, 21) is -19 ... -0, all placed exactly at the worker's position.
        assertTrue(mine.containsAll(expected.subList(1, 21)));
    }

    @Test
    public void filterListsTheCheckedTypesWithinTheDistanceAndNeedsOneType() throws Exception {
        String run = Backend.unique("filter");
        JSONObject pic = picture(2);
        task("Task 2", run + "-far2", "New task", LAT + 0.5, LNG, pic);
        task("Task 2", run + "-near2", "New task", LAT + 0.05, LNG, pic);
        task("Task 3", run + "-near3", "New task", LAT, LNG + 0.05, pic);
        task("Task 5", run + "-near5", "1 offer received", LAT - 0.05, LNG, pic);

        Worker_List list = Robolectric.buildActivity(Worker_List.class, new Intent()).setup().get();
        shadowOf(list).clickMenuItem(R.id.filter);
        Worker_Filter filter = Robolectric.buildActivity(Worker_Filter.class, next(Worker_Filter.class)).setup().get();
        // Unticking every type and then applying is refused with the noTask toast, and no list is
        // started.
        filter.findViewById(R.id.worker_filter_removeALL).performClick();
        click(filter, R.string.worker_filter_apply);
        assertEquals(filter.getString(R.string.worker_filter_noTask), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(filter).getNextStartedActivity());

        ((CheckBox) filter.findViewById(R.id.worker_filter_checkBox2)).performClick();
        ((CheckBox) filter.findViewById(R.id.worker_filter_checkBox5)).performClick();
        ((SeekBar) filter.findViewById(R.id.worker_filter_seekBar)).setProgress(20);
        // Types 2 and 5 at progress 20: -near2 and -near5, about 5.6 km away, must be kept, while
        // -far2, about 55 km away, must be left out, and -near3 is left out by type.
        click(filter, R.string.worker_filter_apply);
        Worker_List filtered = Robolectric.buildActivity(Worker_List.class, next(Worker_List.class)).setup().get();
        // The result is compared as a set because the order is by distance (see the comment
        // below).
        await("the filtered list", () -> !filtered.taskTitle.isEmpty());
        // Parse Server on PostgreSQL orders a distance query by distance, whatever order the app asks.
        assertEquals(new HashSet<>(Arrays.asList(run + "-near5", run + "-near2")), new HashSet<>(mine(filtered, run)));

        // All but one type ticked: that type is left out.
        Worker_Filter allButThree = Robolectric.buildActivity(Worker_Filter.class, new Intent()).setup().get();
        ((CheckBox) allButThree.findViewById(R.id.worker_filter_checkBox3)).performClick();
        // A fresh filter starts with every type ticked; after unticking Task 3, -far2 at about 55
        // km is kept, so the fresh filter's default distance reaches past it.
        click(allButThree, R.string.worker_filter_apply);
        Worker_List withoutThree = Robolectric.buildActivity(Worker_List.class, next(Worker_List.class)).setup().get();
        await("the list without Task 3", () -> !withoutThree.taskTitle.isEmpty());
        assertEquals(new HashSet<>(Arrays.asList(run + "-far2", run + "-near2", run + "-near5")), new HashSet<>(mine(withoutThree, run)));
    }

    @Test
    public void detailShowsPicturesEnlargesOneExpandsTheDescriptionAndPinsTheTask() throws Exception {
        String title = Backend.unique("detail");
        String description = "Paint the fence along the back garden, two coats, white paint is in the shed.";
        // Pictures 3, 4 and 5 pixels wide let each image view be matched to its file by bitmap
        // width.
        JSONObject row = fields("Task 4", title, "New task", LAT + 0.01, LNG + 0.02, picture(3), picture(4), picture(5));
        row.put("description", description);
        Backend.create("Task", row);

        Worker_List list = Robolectric.buildActivity(Worker_List.class, new Intent()).setup().get();
        ListView view = list.findViewById(R.id.Worker_List_List);
        await("the list", () -> view.getAdapter() != null);
        // The click assumes that an index in taskTitle is the same as the adapter position.
        int position = list.taskTitle.indexOf(title);
        view.performItemClick(view.getAdapter().getView(position, null, view), position, 0);
        Worker_Task_Detail detail = Robolectric.buildActivity(Worker_Task_Detail.class, next(Worker_Task_Detail.class)).setup().get();

        ImageView[] images = {detail.findViewById(R.id.Worker_Task_Detail_image1),
                detail.findViewById(R.id.Worker_Task_Detail_image2), detail.findViewById(R.id.Worker_Task_Detail_image3)};
        // width() is -1 until a bitmap is set, so this waits for all three pictures.
        await("the pictures", () -> width(images[0]) == 3 && width(images[1]) == 4 && width(images[2]) == 5);
        View big = detail.findViewById(R.id.Worker_Task_Details_ImageBig);
        // Clicking the second picture shows the big view with the 4-pixel picture; the X hides it
        // again as INVISIBLE.
        images[1].performClick();
        assertEquals(View.VISIBLE, big.getVisibility());
        assertEquals(4, width((ImageView) big));
        detail.findViewById(R.id.Worker_Task_Detail_X).performClick();
        assertEquals(View.INVISIBLE, big.getVisibility());

        TextView shortText = detail.findViewById(R.id.Worker_Task_Detail_taskDescription);
        View longText = detail.findViewById(R.id.Worker_Task_Detail_taskDescriptionBig);
        Button expand = detail.findViewById(R.id.Worker_Task_Detail_close);
        // The description is 77 characters, so the short text is its first 60 followed by "...",
        // ending in "white pain...", and the expand button is shown.
        assertEquals(description.substring(0, 60) + "...", shortText.getText().toString());
        assertEquals(View.VISIBLE, expand.getVisibility());
        // The same button toggles: the first click shows the full text, and the second hides it
        // again (not VISIBLE, whether INVISIBLE or GONE).
        expand.performClick();
        assertEquals(View.VISIBLE, longText.getVisibility());
        assertEquals(description, ((TextView) longText).getText().toString());
        expand.performClick();
        assertFalse(longText.getVisibility() == View.VISIBLE);

        // The map field is read by reflection once it is set, and its single marker must sit at
        // the task's point within 1e-9 and carry the pin title.
        await("the map", () -> field(detail, "mMap") != null);
        List<?> markers = (List<?>) field(field(detail, "mMap"), "markers");
        assertEquals(1, markers.size());
        Object pin = field(markers.get(0), "position");
        assertEquals(LAT + 0.01, (double) field(pin, "latitude"), 1e-9);
        assertEquals(LNG + 0.02, (double) field(pin, "longitude"), 1e-9);
        assertEquals(detail.getString(R.string.worker_task_detail_pin), field(markers.get(0), "title"));
    }

    /**
     * The same picture fills all three image slots.
     */
    private void task(String type, String title, String status, double lat, double lng, JSONObject pic) {
        Backend.create("Task", fields(type, title, status, lat, lng, pic, pic, pic));
    }

    /** A Task row with the fields Post_Amount saves. */
    private JSONObject fields(String type, String title, String status, double lat, double lng,
                              JSONObject pic1, JSONObject pic2, JSONObject pic3) {
        // numberOffers is "1" only when the status starts with "1 offer", otherwise "0";
        // taskLocation uses Parse's REST GeoPoint form, and newOff 0 keeps these rows out of any
        // offer count.
        return Backend.where("type", type, "title", title, "description", "Help wanted for " + title,
                "amount", "40", "amountType", "Per hour", "numberOffers", status.startsWith("1 offer") ? "1" : "0",
                "userId", ownerId, "userEmail", ownerEmail, "Status", status,
                "taskLocation", Backend.where("__type", "GeoPoint", "latitude", lat, "longitude", lng),
                "newOff", 0, "paidAmountUpFront", "", "taskLocationAddress", "4920 52 St",
                "taskLocationCity", "Yellowknife", "taskLocationProvince", "NT", "taskLocationPostal", "X1A 1T1",
                "imageFile1", pic1, "imageFile2", pic2, "imageFile3", pic3);
    }

    /** A PNG of the given width, saved as a Parse file. */
    private static JSONObject picture(int width) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A black image, width by 2 pixels, since TYPE_INT_RGB starts with every pixel at zero.
        ImageIO.write(new BufferedImage(width, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        ParseFile file = new ParseFile("picture.png", png.toByteArray());
        // ParseFile.save blocks until the upload ends, so getName and getUrl return the saved
        // file's values.
        file.save();
        // Parse's REST form for a file field, ready to be put straight into a row.
        return Backend.where("__type", "File", "name", file.getName(), "url", file.getUrl());
    }

    /** The titles of the list's rows that this test made (others' rows may lack the fields a row shows). */
    private static List<String> mine(Worker_List list, String run) {
        List<String> mine = new ArrayList<>();
        for (String title : list.taskTitle) {
            // Null titles are skipped so that startsWith cannot throw.
            if (title != null && title.startsWith(run)) {
                mine.add(title);
            }
        }
        return mine;
    }

    private static int width(ImageView image) {
        // Returns -1 when there is no bitmap drawable yet, which keeps the await conditions above
        // false.
        return image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : -1;
    }

    /** A field of the app or of the map stand-in that keeps what the screen shows. */
    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the object's own class and not its superclasses; any
            // failure becomes an AssertionError that fails the test.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
