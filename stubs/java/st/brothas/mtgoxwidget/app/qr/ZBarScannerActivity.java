// Stand-in for a camera QR-code scanner activity, which can't be had here (no camera): a plain
// screen with a text field and an OK button. OK finishes with RESULT_OK and the typed text in the
// "SCAN_RESULT" extra; Back finishes with RESULT_CANCELED. The "SCAN_MODES" extra is ignored.
package st.brothas.mtgoxwidget.app.qr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ZBarScannerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText input = new EditText(this);
        input.setHint("Code text");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", input.getText().toString()));
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(input);
        layout.addView(ok);
        setContentView(layout);
        setResult(RESULT_CANCELED);
    }
}
