/*
 * Runs the app through startApp as a one-off command and reports its main screen. It first waits
 * for every visible preview image to get a drawable, but carries on if that wait fails. It then
 * prints the title, the category rows and each article's name, date and text from the adapters.
 * Finally it draws the decor view into an ARGB bitmap and writes it as a PNG. NATIVE graphics mode
 * and the fixed 360x640dp screen make the drawing produce real pixels of a known size.
 */
package net.norridex.healthmanagement;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.norridex.healthmanagement.activities.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not one of the tests: runs the app from its launcher against the stand-in
 * server, prints what the main screen shows and saves a picture of it as target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		MainActivity main = startApp();
		final ListView list = list(main);
		// Gives the image loader the time to show the previews' images.
		try {
			// A row counts as ready when its image is hidden or already has a drawable. A
			// timeout's AssertionError is caught so the printout and picture are still made.
			until(() -> {
				for (int i = 0; i < list.getChildCount(); i++) {
					ImageView image = (ImageView) list.getChildAt(i).findViewById(R.id.item_article_img);
					if (image.getVisibility() == View.VISIBLE && image.getDrawable() == null)
						return false;
				}
				return true;
			});
		} catch (AssertionError e) {
			System.out.println("(some images did not arrive)");
		}
		System.out.println("Title: " + main.getTitle());
		System.out.println("Category menu:");
		print((ListView) main.findViewById(R.id.menu_frame_left).findViewById(android.R.id.list), R.id.item_category_title);
		System.out.println("Articles:");
		print(list, R.id.item_article_name, R.id.item_article_date, R.id.item_article_text);

		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws.
		File file = new File("target/main-screen.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + file.getAbsolutePath());
	}

	private static void print(ListView list, int... ids) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh from the adapter with no view to reuse, so every item is
			// printed, not only the rows laid out on screen; the idle afterwards runs work that
			// the new views queued.
			View row = adapter.getView(i, null, list);
			StringBuilder line = new StringBuilder("  -");
			for (int id : ids)
				line.append(" ").append(((TextView) row.findViewById(id)).getText());
			System.out.println(line);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
