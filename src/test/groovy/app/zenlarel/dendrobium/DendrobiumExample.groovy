package app.zenlarel.dendrobium

import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does Gradle's part for a try: builds the project, applies the plugin by its id, sets dendrobium
 * and runs the named task after the tasks it depends on, then prints build.properties.
 * Arguments: project dir, git path, access token, task name.
 */
class DendrobiumExample {
    static void main(String[] args) {
        def project = ProjectBuilder.builder().withProjectDir(new File(args[0])).build()
        project.pluginManager.apply('app.zenlarel.dendrobium')
        project.dendrobium.gitPath = args[1]
        project.dendrobium.accessToken = args[2]
        run(project.tasks.getByName(args[3]))
        println project.file('../build.properties').text
    }

    static void run(Task task) {
        task.taskDependencies.getDependencies(task).each { run(it) }
        task.actions.each { it.execute(task) }
    }
}
