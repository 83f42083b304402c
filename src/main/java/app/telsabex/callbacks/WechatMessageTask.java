package app.telsabex.callbacks;

/**
 * A zero-argument {@link Runnable} that reports a fixed authorization failure message on the
 * handler it is given. {@link #kind} selects the message: 0 = "微信授权已超时，请重试",
 * anything else = "已取消微信授权".
 */
public final class WechatMessageTask implements Runnable {
    public final int kind;
    public final WechatAuthHandler handler;

    public WechatMessageTask(WechatAuthHandler handler, int kind) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // fail does nothing once the handler is no longer pending, so a late run after a resolve
        // is harmless.
        switch (kind) {
            case 0:
                handler.fail("微信授权已超时，请重试");
                break;
            default:
                handler.fail("已取消微信授权");
                break;
        }
    }
}
