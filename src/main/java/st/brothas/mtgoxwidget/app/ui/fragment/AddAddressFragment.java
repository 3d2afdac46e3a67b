/*
 * Dialog for adding a named address, typed in or scanned from a QR code. The host activity must
 * implement AddAddressCallback; onAttach stores it and onDetach clears it. Add validates both
 * fields, saves the address as JSON through AppStore, asks the host to refresh, then closes the
 * dialog. The scan button starts a scanner activity whose result reaches the address field through
 * onActivityResult.
 */
package st.brothas.mtgoxwidget.app.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import org.json.JSONException;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.entity.Address;
import st.brothas.mtgoxwidget.app.logger.Logger;
import st.brothas.mtgoxwidget.app.qr.ZBarScannerActivity;

public class AddAddressFragment extends DialogFragment {

    private EditText addressTextView;
    private AddAddressCallback addAddressCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement
        // AddAddressCallback.
        addAddressCallback = (AddAddressCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a click arriving after detach skips the refresh instead of calling a
        // detached activity.
        addAddressCallback = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_address_title);
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View addAddressView = inflater.inflate(R.layout.add_address, null);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(addAddressView);
        // The buttons belong to the custom layout rather than the builder, so the dialog closes
        // only where dismiss or cancel is called, and a failed check leaves it open.
        final AlertDialog alertDialog = builder.create();
        final EditText addressName = (EditText)addAddressView.findViewById(R.id.address_name);
        // Kept in a field, not a local, because onActivityResult writes the scanned address into
        // it later.
        addressTextView = (EditText)addAddressView.findViewById(R.id.address_address);
        ImageButton qrImageButton = (ImageButton)addAddressView.findViewById(R.id.scan_address_barcode);
        qrImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchQRScanner();
            }
        });
        Button addBtn = (Button)addAddressView.findViewById(R.id.address_add_btn);
        Button cancelBtn = (Button)addAddressView.findViewById(R.id.address_cancel_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String addressNameStr = addressName.getText().toString().trim();
                String addressAddressStr = addressTextView.getText().toString().trim();
                // Checks run in order and only the first failure shows a toast: empty name, empty
                // address, then Address.isValidAddress. Both strings are trimmed first, so input
                // of only spaces reaches isEmpty as an empty string.
                if(Utils.isEmpty(addressNameStr)){
                    Toast.makeText(getActivity(), R.string.toast_address_name_empty, Toast.LENGTH_SHORT).show();
                } else if(Utils.isEmpty(addressAddressStr)){
                    Toast.makeText(getActivity(), R.string.toast_address_empty, Toast.LENGTH_SHORT).show();
                } else if(!Address.isValidAddress(addressAddressStr)){
                    Toast.makeText(getActivity(), R.string.toast_address_not_valid, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // toJSON can throw JSONException; the error is then logged and no refresh
                        // is requested.
                        AppStore.getInstance().addAddress(new Address(addressNameStr, addressAddressStr).toJSON());
                        if(null != addAddressCallback){
                            addAddressCallback.refreshAddressList();
                        }
                    } catch (JSONException jse){
                        Logger.getInstance().error(getClass(), "error add address", jse);
                    } finally {
                        // Runs after success and after a JSON error alike, so the dialog always
                        // closes once validation has passed.
                        alertDialog.dismiss();
                    }
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        return alertDialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only results for this fragment's scanner request that end with RESULT_OK are used; a
        // cancelled scan leaves the field unchanged.
        if (requestCode == ZBAR_QR_SCANNER_REQUEST && resultCode == Activity.RESULT_OK) {
            if (intent.getStringExtra("SCAN_RESULT") != null) {
                String barcode = intent.getStringExtra("SCAN_RESULT");
                if(!Utils.isEmpty(barcode)){
                    // strip the "bitcoin:" URI scheme, keeping only the address
                    if(barcode.startsWith("bitcoin:")){
                        // Eight is the length of "bitcoin:". A query part after the address, such
                        // as ?amount=, is removed too.
                        barcode = barcode.substring(8);
                        // For "bitcoin:abc?amount=1" the first substring gives "abc?amount=1" and
                        // this line cuts it to "abc".
                        if (barcode.contains("?")) barcode = barcode.substring(0, barcode.indexOf('?'));
                    }
                    addressTextView.setText(barcode);
                }
            }
        }
    }

    public void launchQRScanner() {
        if (isCameraAvailable()) {
            Intent intent = new Intent(getActivity(), ZBarScannerActivity.class);
            // The result of this launch arrives in onActivityResult under ZBAR_QR_SCANNER_REQUEST.
            intent.putExtra("SCAN_MODES", new int[]{64});
            startActivityForResult(intent, ZBAR_QR_SCANNER_REQUEST);
        } else {
            Toast.makeText(getActivity(), R.string.toast_camera_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isCameraAvailable() {
        PackageManager pm = this.getActivity().getPackageManager();
        // Asks the package manager for FEATURE_CAMERA; launchQRScanner shows a toast instead of
        // starting the scanner when this is false.
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
    
    /**
     * Implemented by the host activity; refreshAddressList is called after an address is saved.
     */
    public interface AddAddressCallback {
        public void refreshAddressList();
    }
    
    /**
     * Request code given to startActivityForResult and matched in onActivityResult to pick out
     * scanner results.
     */
    private static final int ZBAR_QR_SCANNER_REQUEST = 43;
}
