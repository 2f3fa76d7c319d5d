package kd.bos.schedule.zk;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ExecutorServerInfo;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.WatchPathable;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;

/**
 * Key-value access to ZooKeeper. All stores of one address share one started Curator client.
 * Node data is UTF-8 text; a failed operation is raised as an unchecked exception.
 */
public class ActiveKeyValueStore {

    private static final Log log = LogFactory.getLog(ActiveKeyValueStore.class);
    /**
     * One client per ZooKeeper address, never removed or closed here.
     */
    private static final Map<String, CuratorFramework> clients = new ConcurrentHashMap<>();

    private final CuratorFramework client;
    // executor server name -> its index among the servers of one app, filled by initAppIdExeServerMap
    private TreeMap<String, Integer> exeServerMap = new TreeMap<>();

    private ActiveKeyValueStore(CuratorFramework client) {
        this.client = client;
    }

    public static ActiveKeyValueStore create() {
        // Concurrent first calls for an address start only one client; a changed address gets a
        // new client while the old one stays open.
        CuratorFramework client = clients.computeIfAbsent(ZkConfig.getZkAddress(), address -> {
            // Retries a failed operation at most 3 times, starting from a 1000 ms wait that grows
            // between tries.
            CuratorFramework newClient = CuratorFrameworkFactory.newClient(address, new ExponentialBackoffRetry(1000, 3));
            newClient.start();
            log.info("Schedule***zookeeper client started, address:{}", address);
            return newClient;
        });
        return new ActiveKeyValueStore(client);
    }

    public CuratorFramework getCuratorFramework() {
        return client;
    }

    /**
     * Child names of the path; empty when the path does not exist.
     */
    public List<String> getChildren(String path) {
        try {
            // A missing path gives an empty list; any other failure is raised.
            return client.getChildren().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            return new ArrayList<>(0);
        } catch (Exception e) {
            throw failure("getChildren", path, e);
        }
    }

    /**
     * Node data as text; null when the node does not exist or holds no data.
     */
    public String read(String path, Object watcher) {
        byte[] data = getData(path, watcher, null);
        // A node written here with null data holds zero bytes and reads back as an empty string,
        // not null.
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Node data; null when the node does not exist. A Watcher is set on the node and a Stat is
     * filled when given.
     */
    public byte[] getData(String path, Object watcher, Object stat) {
        try {
            // Without a given Stat a throwaway one is filled; a watcher that is not a ZooKeeper
            // Watcher is ignored.
            WatchPathable<byte[]> builder = client.getData().storingStatIn(stat instanceof Stat ? (Stat) stat : new Stat());
            if (watcher instanceof Watcher) {
                return builder.usingWatcher((Watcher) watcher).forPath(path);
            }
            return builder.forPath(path);
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (Exception e) {
            throw failure("getData", path, e);
        }
    }

    /**
     * The node's Stat, or null when it does not exist.
     */
    public Stat exists(String path) {
        try {
            // checkExists gives null for a missing node, so no NoNode case is needed.
            return client.checkExists().forPath(path);
        } catch (Exception e) {
            throw failure("exists", path, e);
        }
    }

    /**
     * Sets the node's data, creating it and its parents when missing.
     */
    public void write(String path, String data) {
        byte[] bytes = toBytes(data);
        try {
            try {
                // setData comes first, so an existing node takes one call; if the node is deleted
                // again before the retry, that setData fails and is raised.
                client.setData().forPath(path, bytes);
            } catch (KeeperException.NoNodeException e) {
                try {
                    client.create().creatingParentsIfNeeded().forPath(path, bytes);
                } catch (KeeperException.NodeExistsException created) {
                    // created by another writer in between
                    client.setData().forPath(path, bytes);
                }
            }
        } catch (Exception e) {
            throw failure("write", path, e);
        }
    }

    /**
     * Deletes the node with its children; a missing node is ignored.
     */
    public void delete(String path) {
        try {
            client.delete().deletingChildrenIfNeeded().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            log.debug("Schedule***zookeeper node already deleted:" + path);
        } catch (Exception e) {
            throw failure("delete", path, e);
        }
    }

    /**
     * Creates the node with the default data when missing; an existing node keeps its data.
     */
    public void ensureExisted(String path, String defaultData) {
        try {
            // Check and create are separate steps; a node made by another writer in between counts
            // as existing and its data is left.
            if (client.checkExists().forPath(path) == null) {
                client.create().creatingParentsIfNeeded().forPath(path, toBytes(defaultData));
            }
        } catch (KeeperException.NodeExistsException e) {
            log.debug("Schedule***zookeeper node created by another node:" + path);
        } catch (Exception e) {
            throw failure("ensureExisted", path, e);
        }
    }

    /**
     * Collects the executor servers whose ExecutorServerInfo lists the app in its detail "appids"
     * (a JSON list), in name order, each with its index (0, 1, ...).
     */
    public void initAppIdExeServerMap(String appId) {
        String root = ZkConfig.getExecutorServerPath();
        List<String> names = new ArrayList<>(getChildren(root));
        // Indexes follow name order, so nodes reading the same children number them alike; with a,
        // b, c and only a and c serving the app, a -> 0, c -> 1.
        Collections.sort(names);
        TreeMap<String, Integer> map = new TreeMap<>();
        for (String name : names) {
            if (servesApp(root + "/" + name, appId)) {
                map.put(name, map.size());
            }
        }
        exeServerMap = map;
    }

    public TreeMap<String, Integer> getExeServerMap() {
        return exeServerMap;
    }

    private boolean servesApp(String serverPath, String appId) {
        String json = read(serverPath, null);
        if (StringUtils.isBlank(json)) {
            return false;
        }
        try {
            ExecutorServerInfo info = SerializationUtils.fromJsonString(json, ExecutorServerInfo.class);
            Object appids = info.getDetail() == null ? null : info.getDetail().get("appids");
            // appids must be text holding a JSON list such as ["app1","app2"]; any other type
            // means the app is not served.
            return appids instanceof String
                    && SerializationUtils.fromJsonStringToList((String) appids, String.class).contains(appId);
        } catch (RuntimeException e) {
            // Bad data rules out only this server; the scan goes on.
            log.error("Schedule***executor server data unreadable, path:" + serverPath, e);
            return false;
        }
    }

    private static byte[] toBytes(String data) {
        // Null is stored as an empty node.
        return data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8);
    }

    private static RuntimeException failure(String operation, String path, Exception e) {
        // The interrupt flag is set again before the cause is wrapped, so callers still see it.
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        // Unchecked exceptions are passed on unwrapped.
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new IllegalStateException("Schedule***zookeeper " + operation + " failed, path:" + path, e);
    }
}
