/*
 * Tests drive the dendrobium plugin through ProjectBuilder against a throwaway git repository,
 * checking the build.properties values its tasks write and the commit they push. Each test calls
 * setUp with a branch name first, because it fills the shared repo, git and project fields. After
 * that, run executes one task and reads the resulting file back.
 */
package app.zenlarel.dendrobium

import org.ajoberstar.grgit.Grgit
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertEquals

class DendrobiumPluginTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    File repo
    Grgit git
    Project project

    // a git repository with one commit on the given branch, and a project one folder below it
    void setUp(String branch) {
        // The TemporaryFolder rule deletes this folder after each test, so every test starts from
        // an empty repository.
        repo = temp.newFolder('repo')
        git = Grgit.init(dir: repo)
        new File(repo, 'README').text = 'repo'
        git.add(patterns: ['README'])
        // The commit comes before the checkout because git can only create a branch once HEAD
        // points at a commit.
        git.commit(message: 'init')
        git.checkout(branch: branch, createBranch: true)
        // The project sits one folder below the repository root, which is why run reads
        // build.properties from repo rather than from the project folder.
        project = ProjectBuilder.builder().withProjectDir(new File(repo, 'app')).build()
        project.pluginManager.apply('app.zenlarel.dendrobium')
        project.dendrobium.gitPath = repo.path
        project.dendrobium.accessToken = 'token'
    }

    Properties run(String name) {
        def task = project.tasks.getByName(name)
        // Only the task's own actions execute, not its dependencies, so the push test runs
        // incrementBuildProperties itself first.
        task.actions.each { it.execute(task) }
        def props = new Properties()
        new File(repo, 'build.properties').withInputStream { props.load(it) }
        props
    }

    @Test
    void incrementCreatesTheFileAndCountsBuildsOfTheDay() {
        setUp('release/1.2.0')
        def today = new Date().format('yyyyMMdd')
        def props = run('incrementBuildProperties')
        // On release/1.2.0 the first build of the day gives count 1, code today plus 001, and name
        // 1.2.0, the branch text after release/.
        assertEquals([today, '1', today + '001', '1.2.0'], props.subMap(['build.date', 'build.count', 'build.code', 'build.name']).values() as List)
        props = run('incrementBuildProperties')
        assertEquals(['2', today + '002'], [props['build.count'], props['build.code']])
    }

    @Test
    void buildNameFollowsTheBranchAndANewDayRestartsTheCount() {
        setUp('bugfix')
        // The seeded date differs from today, so the count restarts at 1, while bugfix leaves the
        // existing build.name untouched.
        new File(repo, 'build.properties').text = 'build.date=20000101\nbuild.count=5\nbuild.name=kept\n'
        def props = run('incrementBuildProperties')
        assertEquals(['1', 'kept'], [props['build.count'], props['build.name']])
        def id = git.head().abbreviatedId
        git.checkout(branch: 'feature/login', createBranch: true)
        // On feature/login the name becomes login plus the short id of HEAD.
        assertEquals("login-$id".toString(), run('incrementBuildProperties')['build.name'])
        git.checkout(branch: 'develop', createBranch: true)
        assertEquals("develop-$id".toString(), run('incrementBuildProperties')['build.name'])
    }

    @Test
    void pushCommitsTheIncrementedFileToTheRemote() {
        setUp('release/1.2.0')
        def bare = temp.newFolder('remote.git')
        Grgit.init(dir: bare, bare: true)
        git.remote.add(name: 'origin', url: bare.path)
        def push = project.tasks.getByName('pushBuildProperties')
        assertEquals(['incrementBuildProperties'], push.taskDependencies.getDependencies(push)*.name)
        def code = run('incrementBuildProperties')['build.code']
        run('pushBuildProperties')
        def head = Grgit.open(dir: bare).log(includes: ['release/1.2.0'], maxCommits: 1)[0]
        // The pushed commit message carries the build name and the code taken from the incremented
        // file.
        assertEquals("Bump app version to 1.2.0 ($code)".toString(), head.shortMessage)
    }
}
