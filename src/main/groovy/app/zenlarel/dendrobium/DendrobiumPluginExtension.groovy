package app.zenlarel.dendrobium

/**
 * Settings of the dendrobium block: the git repository path and the access token used to push
 */
class DendrobiumPluginExtension {
    String gitPath
    String accessToken
}
