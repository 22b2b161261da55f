/*
 * Base activity for plugin screens that can run either as a normal activity or as a guest driven
 * by a host activity passed to attach. Before attach, lifecycle, content, input and intent calls
 * go to the Activity superclass. Once a host is attached, lifecycle callbacks do nothing, content,
 * intent, focus and finish calls go to the host, and key and touch handlers return false.
 * Resources are layered: the subclass's plugin resources are combined with the base resources in
 * MixedResource and wrapped in DesignResource with getDesignSize. getSelf exposes a context with
 * those resources plus the plugin's assets and class loader.
 */
package com.britenia.sunday.plugin.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.britenia.plugin.core.IPluginActivity;

public abstract class PluginBaseActivity extends Activity implements IPluginActivity {
    /**
     * Built on the first getResources call and reused afterwards. It is not rebuilt when attach
     * changes the host later, so attach must come before the first getResources call for the
     * host's resources to be used.
     */
    private Resources myResources = null;

    /**
     * Host activity set by attach; null means this instance runs as a normal activity, and every
     * override below branches on it.
     */
    protected Activity that;

    public Context getSelf() {
        // A new wrapper is created on each call around the effective activity, with theme resource
        // 0. It reports this class's resources, the plugin assets and the plugin class loader, so
        // inflation through it uses plugin resources and classes.
        Context context = new ContextThemeWrapper(getSelfActivity(), 0) {
            @Override
            public Resources getResources() {
                return PluginBaseActivity.this.getResources();
            }

            @Override
            public AssetManager getAssets() {
                return PluginBaseActivity.this.getPluginAssets();
            }

            @Override
            public ClassLoader getClassLoader() {
                return PluginBaseActivity.this.getPluginClassLoader();
            }
        };
        return context;
    }


    public AssetManager getPluginAssets() {
        // Assets are taken from the subclass's plugin resources, not from the activity's own.
        return getPluginResources().getAssets();
    }

    public abstract ClassLoader getPluginClassLoader();

    public abstract Resources getPluginResources();

    public Activity getSelfActivity() {
        return that == null ? this : that;
    }

    public void attach(Activity _activity) {
        this.that = _activity;
    }

    /**
     * This overload accepts only an Activity and throws RuntimeException for anything else, so an
     * untyped reference can still attach only an activity.
     */
    public void attach(Object _activity) {
        if (_activity instanceof Activity) {
            this.that = (Activity) _activity;
        } else {
            throw new RuntimeException("activity error");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With a host attached, the superclass callback is skipped. onStart, onResume, onPause,
        // onStop, onDestroy and onRestart follow the same rule.
        if (that == null) {
            super.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        if (that == null) {
            super.onStart();
        }
    }

    @Override
    public void onResume() {
        if (that == null) {
            super.onResume();
        }
    }

    @Override
    public void onPause() {
        if (that == null) {
            super.onPause();
        }
    }

    @Override
    public void onStop() {
        if (that == null) {
            super.onStop();
        }
    }

    @Override
    public void onDestroy() {
        if (that == null) {
            super.onDestroy();
        }
    }

    @Override
    public void setContentView(View contentView) {
        if (that == null) {
            super.setContentView(contentView);
        } else {
            that.setContentView(contentView);
        }
    }

    @Override
    public void setContentView(int layoutId) {
        if (that == null) {
            super.setContentView(layoutId);
        } else {
            // In guest mode the inflater is cloned onto getSelf, so the layout id and its
            // resources resolve through the mixed plugin resources. The view is inflated with no
            // parent and then set on the host.
            LayoutInflater layoutInflater = (LayoutInflater) getSelf().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.cloneInContext(getSelf()).inflate(layoutId, null);
            that.setContentView(view);
        }
    }

    @Override
    public void setContentView(View contentView, ViewGroup.LayoutParams params) {
        if (that == null) {
            super.setContentView(contentView, params);
        } else {
            that.setContentView(contentView, params);
        }
    }

    @Override
    public <T extends View> T findViewById(int id) {
        if (that == null) {
            return super.findViewById(id);
        } else {
            return that.findViewById(id);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (that == null) {
            return super.onTouchEvent(event);
        } else {
            // In guest mode touch events are reported as not handled. dispatchKeyEvent, onKeyDown
            // and onKeyUp also return false.
            return false;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (that == null) {
            return super.dispatchKeyEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        if (that == null) {
            super.onBackPressed();
        } else {
            // In guest mode, back finishes the host activity instead of running the default back
            // handling.
            that.finish();
        }
    }

    @Override
    public Intent getIntent() {
        if (that != null) {
            return that.getIntent();
        } else {
            return super.getIntent();
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        if (that != null) {
            that.setIntent(newIntent);
        } else {
            super.setIntent(newIntent);
        }
    }

    @Override
    public void onRestart() {
        if (that == null) {
            super.onRestart();
        }
    }

    @Override
    public void finish() {
        if (that == null) {
            super.finish();
        } else {
            that.finish();
        }
    }

    @Override
    public boolean isFinishing() {
        if (that != null) {
            return that.isFinishing();
        } else {
            return super.isFinishing();
        }
    }

    @Override
    public View getCurrentFocus() {
        if (that != null) {
            return that.getCurrentFocus();
        } else {
            return super.getCurrentFocus();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (that != null) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (that != null) {
            return false;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public Resources getResources() {
        if (myResources == null) {
            // The base layer is this activity's own resources, or the host's application-context
            // resources when a host is attached. MixedResource combines it with the plugin
            // resources, and DesignResource wraps the result with getSelf and the design size.
            Resources super_resources = that == null ? super.getResources() : that.getApplicationContext().getResources();
            Resources mixed = new MixedResource(super_resources, getPluginResources());
            myResources = new DesignResource(getSelf(), mixed, getDesignSize());
        }
        return myResources;
    }

    /**
     * 设计图宽度，默认为 1920
     *
     * @return 设计图宽度
     */
    public float getDesignSize() {
        // Subclasses may override this value. It is read only once, when myResources is first
        // built.
        return 1920f;
    }

}
