package com.belribex.cti.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belribex.cti.data.chat.GroupChat;
import com.belribex.cti.data.chat.Member;
import com.belribex.cti.data.source.Result;
import com.belribex.cti.data.source.Success;
import com.belribex.cti.data.source.groupchat.GroupChatsRemoteDataSource;
import com.belribex.cti.data.source.params.chat.CreateGroupChatParam;
import com.belribex.cti.data.source.params.chat.CreateGroupChatParamKt;
import com.belribex.cti.data.source.params.chat.EditGroupChatParam;
import com.belribex.cti.data.source.params.chat.GroupChatsRequestParam;
import com.belribex.cti.data.source.response.GroupChatsResponse;
import com.belribex.data.ConferenceConfigRepository;
import com.belribex.data.models.Jid;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.stream.Collectors;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/** Job 10: a group chat created with a member, renamed, given another member, listed (p1:room:list) and left. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    private ChatServers servers;
    private com.belribex.data.models.ConferenceConfig config;

    @After
    public void tearDown() {
        ChatServers.close(servers);
    }

    @Test
    public void createRenameListLeave() throws Exception {
        servers = new ChatServers().login("101", "alice101");
        GroupChatsRemoteDataSource chats = GroupChatsRemoteDataSource.INSTANCE;
        config = KoinJavaComponent.<ConferenceConfigRepository>get(ConferenceConfigRepository.class).getConferenceConfig();
        String jid = CreateGroupChatParamKt.generateGroupChatJid(config);
        assertTrue(jid.endsWith("@conference.localhost"));
        assertTrue(chats.createGroupChat(new CreateGroupChatParam(jid, "Team", Set.of(new Jid("102@localhost")))) instanceof Success);
        assertEquals(Set.of("Team"), names(jid));
        chats.editGroupChat(new EditGroupChatParam(jid, "Team 2", Set.of(new Jid("103@localhost")), Set.of()));
        assertEquals(Set.of("Team 2"), names(jid));
        Set<String> members = ((Success<Set<Member>>) chats.loadGroupChatAdmins(jid)).getData().stream()
                .map(m -> m.getJid().getBare()).collect(Collectors.toSet());
        assertTrue(members.toString(), members.containsAll(Set.of("102@localhost", "103@localhost")));
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> chats.removeChats(Set.of(new Jid(jid)), c));
        assertFalse(names(jid).contains("Team 2"));
    }

    @SuppressWarnings("unchecked")
    private Set<String> names(String jid) throws InterruptedException {
        Result<GroupChatsResponse> r = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, c) -> GroupChatsRemoteDataSource.INSTANCE.loadGroupChats(new GroupChatsRequestParam(config.getGroupChatRoomDomain(), 20, null, null), c));
        return ((Success<GroupChatsResponse>) r).getData().getGroupChats().stream()
                .filter(g -> g.getJid().equals(jid)).map(GroupChat::getName).collect(Collectors.toSet());
    }
}
