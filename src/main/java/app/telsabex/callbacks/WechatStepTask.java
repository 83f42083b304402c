package app.telsabex.callbacks;

import cn.sh.wave.telsabex.TelsaBexWechatPlugin;

/**
 * A zero-argument {@link Runnable} that calls the static {@link TelsaBexWechatPlugin} method
 * selected by {@link #mode}.
 */
public final class WechatStepTask implements Runnable {
    public final int mode;

    public WechatStepTask(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Mode 0 destroys, 1 pauses, and any other value resumes; no instance state is used.
        switch (mode) {
            case 0:
                TelsaBexWechatPlugin.destroyPending();
                break;
            case 1:
                TelsaBexWechatPlugin.pausePending();
                break;
            default:
                TelsaBexWechatPlugin.resumePending();
                break;
        }
    }
}
