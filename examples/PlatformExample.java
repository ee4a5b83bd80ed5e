/*
 * Builds a Spring context by hand and takes one project through add, rename and delete with
 * ProjectService. It then writes and reads a few Redis keys, printing each step, and the context
 * closes when main leaves the try block.
 */
import com.sensorsdata.platform.common.ConfigManager;
import com.sensorsdata.platform.common.SensorsAppContext;
import com.sensorsdata.platform.common.client.RedisClient;
import com.sensorsdata.platform.common.model.ProjectBean;
import com.sensorsdata.platform.common.spring.CommonSpringConfiguration;
import com.sensorsdata.platform.core.service.ProjectService;

import java.util.Map;
import java.util.TreeSet;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * README example of the platform library: project metadata through ProjectService and keys through
 * RedisClient, both set up from one settings file (args[0]).
 */
public class PlatformExample {
    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // registerBean hands args[0] to ConfigManager's constructor; all registrations and the
            // scan must come before refresh, which creates the beans.
            context.registerBean(ConfigManager.class, args[0]);
            context.register(SensorsAppContext.class, CommonSpringConfiguration.class);
            context.scan("com.sensorsdata.platform.core");
            context.refresh();

            ProjectService projects = context.getBean(ProjectService.class);
            ProjectBean project = new ProjectBean();
            project.setName("demo");
            project.setCname("Demo");
            project.setStatus(ProjectBean.ProjectStatus.NORMAL.id());
            int id = projects.addProject(project).getId();
            print("added", projects.findProjectByName("demo"));
            ProjectBean change = new ProjectBean();
            // The change carries only the id and the new cname.
            change.setId(id);
            change.setCname("Demo project");
            projects.updateProject(change);
            print("updated", projects.findProjectById(id));
            // The last print needs findProjectById to still return the project, since print reads
            // its fields without a null check.
            projects.deleteProject(projects.findProjectById(id));
            print("deleted", projects.findProjectById(id));

            // This client is taken from RedisClient.getInstance(0), not from the Spring context.
            RedisClient redis = RedisClient.getInstance(0);
            redis.set("greeting", "hello");
            redis.hset("user:1", "name", "Alice");
            // Both session keys get a 60 second lifetime, so the ttl printed for session:1 is at
            // most 60.
            redis.msetex(Map.of("session:1", "a", "session:2", "b"), 60);
            // The keys from scanAll go into a TreeSet so they print in sorted order.
            System.out.println("redis: greeting=" + redis.get("greeting") + " user:1=" + redis.hgetAll("user:1")
                + " sessions=" + redis.mget(new String[] {"session:1", "session:2"})
                + " ttl=" + redis.ttl("session:1") + " keys=" + new TreeSet<>(redis.scanAll("session:")));
        }
    }

    /**
     * deleted prints true when the project has a delete time set.
     */
    private static void print(String what, ProjectBean p) {
        System.out.printf("project %s: id=%d name=%s cname=%s status=%d deleted=%s%n",
            what, p.getId(), p.getName(), p.getCname(), p.getStatus(), p.getDeleteTime() != null);
    }
}
