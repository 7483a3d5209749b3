// Stand-in for the Branch SDK (io.branch.referral.BranchError), which no registry serves: the error
// handed to Branch callbacks (the stand-in never fails, so it passes none).
package io.branch.referral;

public class BranchError {

    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
