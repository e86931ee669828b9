/*
 * Registers a dendrobium extension and two tasks that share one build.properties file, one
 * directory above the project, and one Properties object. incrementBuildProperties loads that
 * file, creating it if reading fails, updates the build date, daily count and build code, and sets
 * the build name from the current git branch before writing the file back. pushBuildProperties
 * reloads the file, commits it with a message built from the stored name and code, and pushes.
 */
package app.zenlarel.dendrobium

import org.ajoberstar.grgit.Credentials
import org.ajoberstar.grgit.Grgit
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Plugin to apply formatted build versioning and number to the project build.properties and git push
 */
class DendrobiumPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        // gitPath and accessToken from this extension are read only when the tasks run, so values
        // set later in the build script still apply.
        def extension = project.extensions.create("dendrobium", DendrobiumPluginExtension)
        def buildFile = project.file('../build.properties')
        def buildProps = new Properties()

        project.task('incrementBuildProperties') {
            doLast {
                try {
                    buildFile.withInputStream { stream ->
                        buildProps.load(stream)
                    }
                } catch (Exception e) {
                    // no properties file yet: create an empty one and load it
                    buildFile.createNewFile()
                    buildFile.withInputStream { stream ->
                        buildProps.load(stream)
                    }
                }

                // set build name and code
                def currentDate = new Date().format('yyyyMMdd')
                // A new day restarts the count at 1; on the same day the stored count goes up by
                // one.
                if (currentDate != buildProps.getProperty('build.date')) {
                    buildProps.setProperty('build.date', currentDate)
                    buildProps.setProperty('build.count', "1")
                } else {
                    buildProps.setProperty('build.count', ((buildProps.getProperty('build.count') as int) + 1).toString())
                }
                // The count is zero-padded to three digits after the date, so a count of 7 appends
                // "007".
                buildProps.setProperty('build.code', String.format("%s%03d", buildProps.getProperty('build.date'), buildProps.getProperty('build.count') as int))

                def git = Grgit.open(dir: extension.gitPath, credentials: new Credentials(extension.accessToken))
                def branch = git.branch.current().getName()
                def shortName = branch.contains("/") ? branch.split("/")[1] : branch
                // The part after the first slash becomes the name, so "release/1.2.0" gives
                // "1.2.0". Branches matching no case keep whatever build.name the file already
                // held. A matching branch with no slash gives its own name.
                if (branch.contains("release") || branch.contains("hotfix") || branch.contains("support")) {
                    // set build name to release version number
                    buildProps.setProperty('build.name', shortName)
                } else if (branch.contains("feature")) {
                    def abbreviatedId = git.head().getAbbreviatedId()
                    // set build name to feature branch and commit hash
                    buildProps.setProperty('build.name', "${shortName}-${abbreviatedId}")
                } else if (branch.contains("develop") || branch.contains("master")) {
                    def abbreviatedId = git.head().getAbbreviatedId()
                    buildProps.setProperty('build.name', "${branch}-${abbreviatedId}")
                }

                buildFile.withWriter { writer ->
                    buildProps.store(writer, null)
                }
                git.close()
            }
        }

        project.task('pushBuildProperties') {
            dependsOn('incrementBuildProperties')
            doLast {
                // The file is read again from disk so the commit message uses the values last
                // written.
                buildFile.withInputStream { stream ->
                    buildProps.load(stream)
                }
                def git = Grgit.open(dir: extension.gitPath, credentials: new Credentials(extension.accessToken))
                try {
                    git.add(patterns: ['build.properties'])
                    git.commit(message: "Bump app version to ${buildProps.getProperty('build.name')} (${buildProps.getProperty('build.code')})")
                    git.push()
                } finally {
                    git.close()
                }
            }
        }
    }
}
