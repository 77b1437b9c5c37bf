/*
 * Registers a new number and, on the profile screen, picks a gallery picture and passes it through
 * the crop screen. It then checks that the avatar was published and uploaded, and that the entered
 * names reached the vCard. The gallery and crop activities are not run: each answer returns a
 * canned result to the next started request, first the picked file and then the cropped output.
 */
package com.quarano.vega.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.quarano.vega.MainActivity;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.device.Device;
import com.quarano.vega.device.Peer;
import com.yalantis.ucrop.UCrop;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.avatar.MetadataInfo;
import org.jivesoftware.smackx.avatar.UserAvatarManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileSetupTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        Device.boot();
    }

    /**
     * Writes a square PNG of one colour, size pixels on a side, to the given file, closing the
     * stream even if compression throws.
     */
    private static void write(File file, int size, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void newProfileGetsACroppedAvatarUploadedAndPublishedAndItsNameInTheVCard() throws Exception {
        // The permission is granted up front, so choosing the gallery does not stop at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Device phone = new Device().launch().act("tap login").act("type phoneEditText 5550500401")
                .act("tap register_phone_button").act("wait 3000");
        // The long wait lets registration finish, so the profile setup screen is on top for the
        // assert.
        phone.act("type otp " + Peer.codeSentTo("5550500401")).act("wait 8000");
        assertTrue(phone.top() instanceof RegisteringProfileActivity);

        // avatar: from the gallery, then through the crop screen, which writes the square it cut
        File picture = new File(context.getCacheDir(), "gallery-picture.png");
        write(picture, 1200, Color.BLUE);
        phone.act("tap avatar_container");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        phone.answer(Activity.RESULT_OK, request -> new Intent().setData(Uri.fromFile(picture)));
        phone.answer(Activity.RESULT_OK, request -> {
            Uri output = request.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
            // The crop request must carry the picked file as its input, which shows the gallery
            // result was passed on unchanged.
            assertEquals(Uri.fromFile(picture), request.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
            try {
                // Plays the crop screen's part by writing a 1000-pixel square to the output it was
                // asked for; the checked exception is rethrown unchecked because the lambda cannot
                // throw it.
                write(new File(output.getPath()), 1000, Color.BLUE);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output);
        });
        phone.act("wait 6000");

        AbstractXMPPConnection connection = ((VegaActivity) phone.top()).vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection();
        MetadataInfo published = UserAvatarManager.fetchMetadataInfo(connection, null);
        // Published metadata must exist, must name the same URL the profile screen holds, and that
        // URL must serve a non-empty body.
        assertNotNull(published);
        assertEquals(((ProfileSetupActivity) phone.top()).getRosterAvatarEntry().getUrl(), published.getUrl());
        try (InputStream in = new URL(published.getUrl()).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }

        phone.act("type first_name Carol").act("type last_name Lane").act("tap save").act("wait 6000");
        assertTrue(phone.top() instanceof MainActivity);
        // The connection is fetched again from the main screen's service, opening one if needed,
        // and the user's own vCard is loaded from the server.
        VCard vCard = VCardManager.getInstanceFor(((VegaActivity) phone.top()).vegaService.getConnectionFactory()
                .getOrOpenAuthenticatedConnection()).loadVCard();
        assertEquals("Carol", vCard.getFirstName());
        assertEquals("Lane", vCard.getLastName());
    }
}
