/*
 * Base fragment that stores a fresh random UUID string in instanceId on each onCreate, answers
 * shouldReload and canLoadData with true, and leaves onReady empty.
 */
package reading.ui;

import android.os.Bundle;

import java.util.UUID;

import app.ui.BaseFragment;

public class InstanceIdFragment extends BaseFragment {

    // random id generated each time the fragment is created
    protected String instanceId;

    public boolean shouldReload() { return true; }
    public void onReady() { }
    public boolean canLoadData() { return true; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.instanceId = UUID.randomUUID().toString();
    }
}
