package si.garratia.paywall.townnews;

public class Error extends BaseResponse {

    public enum ErrorType {
        /** The service could not be reached or gave an answer that could not be read. */
        UNKNOWN,
        /** The service refused the credentials. */
        INVALID_CREDENTIALS
    }

    private final ErrorType type;
    private final String message;

    public Error(ErrorType type, String message) {
        this.type = type;
        this.message = message;
    }

    public ErrorType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
