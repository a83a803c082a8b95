/*
 * Stand-in plumbing: the error codes the repository server stand-in sends. Each has an ERR_<code> text in the
 * plug-in's com/bea/al/common/util/sync_error_messages.properties; the parameters are given with each use.
 */
package stubs.repository;

public final class RepositoryErrors
{
    /** Any other failure; parameter: the message. */
    public static final int GENERAL = 0;
    /** Parameter: the user name. */
    public static final int INVALID_CREDENTIALS = 1001;
    /** The auth token is unknown or was deleted; no parameter. */
    public static final int INVALID_TOKEN = 1002;
    /** Parameter: the asset id. */
    public static final int UNKNOWN_ASSET = 1003;
    /** Parameter: the project id. */
    public static final int UNKNOWN_PROJECT = 1004;
    /** Parameter: the asset type id. */
    public static final int UNKNOWN_ASSET_TYPE = 1005;
    /** An asset with that name and version exists; parameters: name, version. */
    public static final int ASSET_EXISTS = 1006;
    /** Parameter: the file name. */
    public static final int UNKNOWN_FILE = 1007;

    private RepositoryErrors()
    {
    }
}
