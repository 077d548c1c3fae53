// Stand-in for the team server that loads the plug-in: registers its parts, starts its service and reads console commands.
package com.ibm.team.repository.service;

import com.ibm.debug.pdt.internal.team.service.PDTTeamDebugConfigPropertyValidator;
import com.ibm.debug.pdt.internal.team.service.PDTTeamDebugService;
import com.ibm.debug.pdt.internal.team.service.PDTTeamDebugServiceUtils;
import com.ibm.debug.pdt.internal.team.service.connection.PDTDebugConnectionFactory;
import com.ibm.debug.pdt.internal.team.service.connection.PDTDebugSessionFactory;
import com.ibm.debug.team.common.service.ITeamDebugService;
import com.ibm.debug.team.model.EDebugAttribute;
import com.ibm.debug.team.model.EUser;
import com.ibm.debug.team.model.ModelFactory;
import com.ibm.debug.team.service.DebugSessionManager;
import com.ibm.debug.team.service.TeamDebugTools;
import com.ibm.debug.team.service.internal.sessions.IDebugConnection;
import com.ibm.debug.team.service.internal.sessions.IDebugSession;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

public class TeamServer {

	private final Map<String, EUser> fUsers = Collections.synchronizedMap(new HashMap<>());
	private final PDTTeamDebugService fService = new PDTTeamDebugService();
	private final DebugSessionManager fSessionManager = TeamDebugTools.getDebugSessionManager();

	public TeamServer() {
		fSessionManager.sessionFactories.add(new PDTDebugSessionFactory());
		fSessionManager.connectionFactories.add(new PDTDebugConnectionFactory());
		AbstractService.SERVICES.put(ITeamDebugService.class, (ITeamDebugService) fUsers::get);
	}

	public static void main(String[] args) throws Exception {
		TeamServer server = new TeamServer();
		String started = server.command("port " + args[0]);
		System.out.print(started);
		if (started.startsWith("error: ")) {
			System.exit(1);
		}
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line = console.readLine(); line != null && !line.trim().equals("quit"); line = console.readLine()) {
			System.out.print(server.command(line));
		}
		System.exit(0);
	}

	/**
	 * Runs one console command and returns what it prints.
	 */
	public String command(String line) {
		String[] words = line.trim().split("\\s+");
		StringBuilder out = new StringBuilder();
		try {
			switch (words[0]) {
			case "user":
				EUser user = ModelFactory.eINSTANCE.createEUser();
				user.setUserId(words[1]);
				user.setDaemonPort(Integer.parseInt(words[2]));
				user.getHosts().addAll(Arrays.asList(words[3].split(",")));
				fUsers.put(words[1], user);
				break;
			case "sessions":
				for (IDebugSession session : fSessionManager.getDebugSessions()) {
					out.append("session ").append(session.getEDebugSession().getId()).append(" users ")
							.append(session.getEDebugSession().getUsers().keySet()).append('\n');
					for (IDebugConnection connection : session.getConnections()) {
						out.append("  connection ").append(connection.getEDebugConnection().getConnectionId()).append(' ')
								.append(connection.getEDebugConnection().getConnectionType()).append(" client ")
								.append(connection.isConnectedToClient() ? "attached" : "none").append('\n');
					}
				}
				break;
			case "connect":
				if (session(words[1]).connectWithClient(words[3], Integer.parseInt(words[2]), new EDebugAttribute[0]) == null) {
					throw new TeamRepositoryException("No connection " + words[2]);
				}
				break;
			case "transfer":
				session(words[1]).transfer(words[2], words[3]);
				break;
			case "port":
				Integer port = Integer.valueOf(words[1]);
				Map<String, IStatus> errors = new PDTTeamDebugConfigPropertyValidator().validateProperties(Map.of("pdt.port", port), false);
				for (IStatus error : errors.values()) {
					out.append("error: ").append(error.getMessage()).append('\n');
				}
				if (errors.isEmpty()) {
					AbstractService.CONFIGURATION.put("pdt.port", port);
					fService.deactivate();
					fService.activate();
					out.append("pdt.port ").append(PDTTeamDebugServiceUtils.getDaemonPort()).append('\n');
				}
				break;
			default:
				out.append("commands: user USERID DAEMONPORT HOST[,HOST...] | sessions | connect SESSIONID CONNECTIONID USERID"
						+ " | transfer SESSIONID FROMUSER TOUSER | port N | quit\n");
			}
		} catch (TeamRepositoryException e) {
			out.append("error: ").append(e.getMessage()).append('\n');
		}
		return out.toString();
	}

	private IDebugSession session(String sessionId) throws TeamRepositoryException {
		IDebugSession session = fSessionManager.getDebugSession(sessionId);
		if (session == null) {
			throw new TeamRepositoryException("No session " + sessionId);
		}
		return session;
	}
}
