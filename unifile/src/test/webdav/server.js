// WebDAV server for the WebDAV provider tests: node server.js <port> <folder> <basic|digest|none> <user> <password>
// Serves the folder on 127.0.0.1 with absolute hrefs; unauthenticated requests get 401, except with "none".
const webdav = require('webdav-server').v2;
const [port, folder, scheme, user, password] = process.argv.slice(2);
const users = new webdav.SimpleUserManager();
const privileges = new webdav.SimplePathPrivilegeManager();
privileges.setRights(users.addUser(user, password, false), '/', ['all']);
const server = new webdav.WebDAVServer(scheme === 'none'
  ? { hostname: '127.0.0.1', port: Number(port), rootFileSystem: new webdav.PhysicalFileSystem(folder) }
  : {
  hostname: '127.0.0.1',
  port: Number(port),
  requireAuthentification: true,
  httpAuthentication: scheme === 'digest'
    ? new webdav.HTTPDigestAuthentication(users, 'unifile')
    : new webdav.HTTPBasicAuthentication(users, 'unifile'),
  privilegeManager: privileges,
  rootFileSystem: new webdav.PhysicalFileSystem(folder)
});
server.start(() => console.log('READY'));
