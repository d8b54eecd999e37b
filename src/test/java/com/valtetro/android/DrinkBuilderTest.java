/*
 * Tests the drink builder inside MainActivity's menu. A spirit is picked in a gallery, a mixer and
 * an optional garnish are added from picker lists, and the drink goes to the cart after an age
 * notice. Each screen replaces the last in R.id.content_frame. Before each step, top() runs the
 * main looper and checks which fragment is showing, so every click acts on the screen the test
 * expects. Opening the menu, reading dialogs and rendering the cart are shared helpers from
 * MainActivityTest.
 */
package com.valtetro.android;

import static com.valtetro.android.MainActivityTest.cart;
import static com.valtetro.android.MainActivityTest.latestDialog;
import static com.valtetro.android.MainActivityTest.message;
import static com.valtetro.android.MainActivityTest.openMenu;
import static com.valtetro.android.MainActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.valtetro.android.data.Item;
import com.valtetro.android.fragments.BuildDrinkFragment;
import com.valtetro.android.fragments.MenuFragment;
import com.valtetro.android.fragments.PickGarnishFragment;
import com.valtetro.android.fragments.PickMixerFragment;
import com.valtetro.android.fragments.SelectMixerFragment;
import com.valtetro.android.fragments.SwitchDrinkFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DrinkBuilderTest {

    /**
     * Set by openMenu at the start of each test and read by top() to find the showing fragment.
     */
    private MainActivity mMenu;

    /** Robolectric otherwise reports the gallery's selection at once, with no view; a device does after layout. */
    @Before
    public void realGallerySelection() {
        // Set before every test so the gallery reports its selection as a device would, which is
        // why the spirit's name is read only after the looper has run.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultGallerySelection() {
        // Cleared afterwards so other test classes get Robolectric's default again.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The screen on top of the menu's content, once pending transactions have run. */
    private View top(Class<? extends Fragment> expected) {
        // Idles 100 ms of main looper so pending fragment transactions and posted work have run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Fragment fragment = mMenu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Fails at once when the flow lands on another screen, instead of failing later on a
        // missing view.
        assertEquals(expected, fragment.getClass());
        return fragment.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the picker row that shows the given name. */
    private static void tapRow(View picker, int listId, String name) {
        ListView list = (ListView) picker.findViewById(listId);
        // Rows are built with getView(i, null, list) rather than taken from the list's children,
        // so every row can be reached whatever the layout. A tap on such a row only works when the
        // adapter puts a click listener on the row itself.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (TestApp.texts(row).contains(name)) {
                row.performClick();
                return;
            }
        }
        // A name the picker doesn't offer fails the test instead of tapping nothing.
        throw new AssertionError(name + " not offered");
    }

    /** Build A Drink → the gallery's spirit → Next → mixer picked from the list. */
    private View spiritWithMixer(String mixer) {
        // The builder opens with Vodka as the gallery's spirit, and Next carries it to the mixer
        // screen.
        mMenu.findViewById(R.id.section_drinks).performClick();
        View builder = top(BuildDrinkFragment.class);
        assertEquals("Vodka", text(builder, R.id.alcohol_name));
        builder.findViewById(R.id.btn_next_step).performClick();
        View select = top(SelectMixerFragment.class);
        assertEquals("Vodka", text(select, R.id.item_name));
        select.findViewById(R.id.add_mixer_layout).performClick();
        tapRow(top(PickMixerFragment.class), R.id.mixer_list, mixer);
        return top(SelectMixerFragment.class);
    }

    @Test
    public void drinkBuiltWithMixerAndGarnishGoesToTheCart() throws Exception {
        mMenu = openMenu("11");
        View select = spiritWithMixer("Tonic Water");
        assertEquals("Tonic Water", text(select, R.id.label_add_mixer));
        // $8.50 with the tonic alone; Mint adds $0.25, giving $8.75.
        assertEquals("$8.50", text(select, R.id.total_cost));
        select.findViewById(R.id.add_garnish_layout).performClick();
        tapRow(top(PickGarnishFragment.class), R.id.garnish_list, "Mint");
        select = top(SelectMixerFragment.class);
        assertEquals("$8.75", text(select, R.id.total_cost));
        select.findViewById(R.id.bt_add_to_cart).performClick();
        // Adding alcohol raises the age notice; accepting it returns to the builder with the drink
        // in the cart.
        assertEquals("You must be 21 or older to order alcohol. Please have your ID ready.", message(latestDialog()));
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        top(BuildDrinkFragment.class);
        // cart() renders each line inside square brackets.
        assertEquals("[1 | Vodka and Tonic Water | with Mint | $8.75 | ]", cart(mMenu));

        // The same drink without the garnish is a line of its own.
        spiritWithMixer("Tonic Water").findViewById(R.id.bt_add_to_cart).performClick();
        // The same spirit and mixer without the garnish becomes a second line at $8.50, not a
        // second unit of the first.
        top(BuildDrinkFragment.class);
        assertEquals("[1 | Vodka and Tonic Water | with Mint | $8.75 | ][1 | Vodka and Tonic Water | $8.50 | ]", cart(mMenu));
    }

    @Test
    public void tappingTheBottleSwitchesTheSpirit() throws Exception {
        mMenu = openMenu("11");
        View select = spiritWithMixer("Tonic Water");
        select.findViewById(R.id.alcohol_image).performClick();
        View switcher = top(SwitchDrinkFragment.class);
        ((Gallery) switcher.findViewById(R.id.gallery)).setSelection(0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("Gin", text(switcher, R.id.alcohol_name));
        switcher.findViewById(R.id.btn_select_base).performClick();
        select = top(SelectMixerFragment.class);
        assertEquals("Gin", text(select, R.id.item_name));
        // Switching replaces the spirit in place: the back stack holds one entry, not one per
        // switch.
        assertEquals(1, mMenu.getSupportFragmentManager().getBackStackEntryCount());

        select.findViewById(R.id.add_mixer_layout).performClick();
        tapRow(top(PickMixerFragment.class), R.id.mixer_list, "Tonic Water");
        top(SelectMixerFragment.class).findViewById(R.id.bt_add_to_cart).performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Gin with tonic comes to $9.50.
        assertEquals("[1 | Gin and Tonic Water | $9.50 | ]", cart(mMenu));
        // The drawer's Edit and Update recount the menu's items by id: the Gin drink counts on Gin alone.
        View drawer = CartSteps.cart(mMenu).getView();
        // Edit then Update, the drawer steps that recount the menu's items.
        drawer.findViewById(R.id.edit_cart_layout).performClick();
        drawer.findViewById(R.id.update_cart_layout).performClick();
        mMenu.findViewById(R.id.section_menu).performClick();
        ListView food = (ListView) top(MenuFragment.class).findViewById(R.id.list);
        MainActivityTest.names(food);
        // Soft Pretzel's in-cart count stays 0 after the recount.
        assertEquals(0, ((Item) food.getAdapter().getItem(MainActivityTest.position(food, "Soft Pretzel"))).getInCart());
    }

    @Test
    public void drinkWithoutAMixerIsRefused() throws Exception {
        mMenu = openMenu("11");
        mMenu.findViewById(R.id.section_drinks).performClick();
        top(BuildDrinkFragment.class).findViewById(R.id.btn_next_step).performClick();
        // Add to cart with no mixer picked.
        top(SelectMixerFragment.class).findViewById(R.id.bt_add_to_cart).performClick();
        assertEquals("Please pick a mixer first.", message(latestDialog()));
        // An empty cart renders as an empty string.
        assertEquals("", cart(mMenu));
        assertTrue(top(SelectMixerFragment.class).isShown());
    }
}
