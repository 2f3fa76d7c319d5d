/* Stand-in for the host platform's login error codes: the MC-server login failure the dispatch worker checks for. */
package kd.bos.exception;

public final class LoginErrorCode {
    public static final ErrorCode loginMCServerFailed = new ErrorCode("LOGIN_MC_SERVER_FAILED", "Login to the MC server failed: %s");

    private LoginErrorCode() {
    }
}
