// Stand-in for the SEJ Online service, which can't be had here: a small Socket.IO server that
// answers the requests of ../shared/online-service.md from its own in-memory state.
// It carries a plain sign-in stand-in (accounts and passwords in memory), an e-mail stand-in (the
// verification link and the password reset code are printed on standard output) and a billing
// stand-in (the checkout page and resubscribing take no payment; only the test-only call
// POST /test/pay/<username> marks an account paid).
// Start: node stubs/server.js [port]   (or SEJ_STANDIN_PORT=port); port 0 picks a free one.
'use strict';

const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const accounts = new Map(); // username -> account
const accountsById = new Map(); // id -> account
const banks = new Map(); // bank uuid -> bank
let port = Number(process.env.SEJ_STANDIN_PORT || process.argv[2] || 0);

const server = http.createServer(handleHttp);
const io = new Server(server, { maxHttpBufferSize: 1e8 });

class Refusal extends Error {}

function refuse(message) {
    throw new Refusal(message);
}

function newCode() {
    const letters = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789';
    let code = '';
    for (let i = 0; i < 8; i++) code += letters[crypto.randomInt(letters.length)];
    return code;
}

function sendEmail(to, text) {
    console.log(`[email] To: ${to} | ${text}`);
}

// ---- HTTP: e-mail links, checkout page, test-only payment call, question images ----

function handleHttp(req, res) {
    const parts = req.url.split('?')[0].split('/').filter(Boolean).map(decodeURIComponent);
    const answer = (status, text, type = 'text/plain; charset=utf-8') => {
        res.writeHead(status, { 'Content-Type': type });
        res.end(text);
    };

    if (req.method === 'GET' && parts[0] === 'verify' && parts.length === 2) {
        const account = [...accounts.values()].find(a => a.verifyToken === parts[1]);
        if (!account || account.status !== 'pending') return answer(404, 'This verification link is not valid.');
        account.verified = true;
        const checkoutURL = `http://${req.headers.host}/checkout/${account.verifyToken}`;
        io.to(account.creatorSocket).emit('account:emailVerificationSuccess', checkoutURL);
        return answer(200, 'Your e-mail address is verified. Go back to the program to pay.');
    }
    if (req.method === 'GET' && parts[0] === 'checkout' && parts.length === 2) {
        return answer(402, 'SEJ Online billing stand-in: no payment was taken, and the account stays unpaid.');
    }
    if (req.method === 'POST' && parts[0] === 'test' && parts[1] === 'pay' && parts.length === 3) {
        // Test-only: nothing in the program calls this.
        const account = accounts.get(parts[2]);
        if (!account || account.status !== 'pending' || !account.verified) return answer(409, 'No verified pending account with that username.');
        account.status = 'active';
        account.subscriptionEnds = new Date(Date.now() + 30 * 24 * 3600 * 1000).toISOString();
        io.to(account.creatorSocket).emit('account:paymentSuccess');
        return answer(200, 'paid');
    }
    if (parts[0] === 'images' && parts.length === 4 && ['question', 'answer'].includes(parts[3])) {
        const bank = banks.get(parts[1]);
        const question = bank && bank.questions.get(parts[2]);
        if (!question) return answer(404, 'No such question.');
        if (req.method === 'GET') {
            if (!question.images[parts[3]]) return answer(404, 'No such image.');
            return answer(200, question.images[parts[3]], 'image/png');
        }
        if (req.method === 'PUT') {
            const chunks = [];
            req.on('data', chunk => chunks.push(chunk));
            req.on('end', () => {
                question.images[parts[3]] = Buffer.concat(chunks);
                answer(200, 'stored');
            });
            return;
        }
    }
    answer(404, 'Not found.');
}

// ---- Socket.IO requests ----

// Registers a request handler: the reply is the handler's result with success true, or
// success false and the refusal's message.
function handle(socket, event, handler) {
    socket.on(event, (...args) => {
        const ack = typeof args[args.length - 1] === 'function' ? args.pop() : null;
        let reply;
        try {
            reply = { success: true, ...(handler(args[0] || {}) || {}) };
        } catch (e) {
            if (!(e instanceof Refusal)) console.error(e);
            reply = { success: false, message: e instanceof Refusal ? e.message : 'Internal error' };
        }
        if (ack) ack(reply);
    });
}

function signedInAccount(socket) {
    const account = accountsById.get(socket.data.userId);
    if (!account) refuse('You are not signed in');
    return account;
}

// The bank named by data.qbankId, if the signed-in user's role is one of those allowed.
function bankFor(socket, data, allowedRoles, action) {
    const account = signedInAccount(socket);
    const bank = banks.get(data.qbankId);
    if (!bank || bank.deleted || !bank.members.has(account.id)) refuse('No such question bank');
    if (!allowedRoles.includes(bank.members.get(account.id))) refuse(`Your role does not allow you to ${action}`);
    return bank;
}

const ANY_ROLE = ['owner', 'editor', 'viewer'];
const EDITORS = ['owner', 'editor'];
const OWNER = ['owner'];

// Appends an event to the bank's log and pushes it to every socket that has the bank open.
function logEvent(bank, event, data) {
    const entry = { event, version: bank.log.length + 1, data };
    bank.log.push(entry);
    io.to(`bank:${bank.id}`).emit('qbank:updateEvent', entry);
}

function logMember(bank, userId) {
    logEvent(bank, 'user:upserted', { id: userId, username: accountsById.get(userId).username, role: bank.members.get(userId) });
}

function findCategory(bank, categoryId) {
    if (!bank.categories.has(categoryId)) refuse('No such category');
    return categoryId;
}

function findQuestion(bank, questionId) {
    const question = bank.questions.get(questionId);
    if (!question || !question.created || question.deleted) refuse('No such question');
    return question;
}

// Stops pushing the events of any bank the socket has open.
function leaveBankRooms(socket) {
    for (const room of socket.rooms) if (room.startsWith('bank:')) socket.leave(room);
}

function imageURL(socket, bank, questionId, kind) {
    return `http://${socket.handshake.headers.host}/images/${bank.id}/${questionId}/${kind}`;
}

io.on('connection', socket => {
    // Accounts
    handle(socket, 'account:create', data => {
        const { username, password, email } = data;
        if (!username || !password || !email) refuse('Please fill out all the fields');
        if (accounts.has(username)) refuse('That username is already taken');
        const account = {
            id: crypto.randomUUID(), username, password, email, status: 'pending', verified: false,
            subscriptionEnds: null, creatorSocket: socket.id, verifyToken: crypto.randomUUID(), resetCode: null,
        };
        accounts.set(username, account);
        accountsById.set(account.id, account);
        sendEmail(email, `Verify your SEJ Online account: http://localhost:${port}/verify/${account.verifyToken}`);
    });

    socket.on('account:cancelCreation', () => {
        for (const account of accounts.values()) {
            if (account.creatorSocket === socket.id && account.status === 'pending') {
                accounts.delete(account.username);
                accountsById.delete(account.id);
            }
        }
    });

    handle(socket, 'account:signIn', data => {
        const account = accounts.get(data.username);
        if (!account || account.password !== data.password) refuse('Wrong username or password');
        if (account.status === 'pending') refuse('This account has not been paid for yet');
        socket.data.userId = account.id;
        return { id: account.id, account_status: account.status, subscription_ends: account.subscriptionEnds };
    });

    socket.on('account:signOut', () => {
        socket.data.userId = null;
    });

    handle(socket, 'account:cancelSubscription', () => {
        signedInAccount(socket).status = 'cancelled';
    });

    handle(socket, 'account:resubscribe', () => {
        signedInAccount(socket);
        refuse('No payment could be taken: the billing stand-in takes no payments');
    });

    handle(socket, 'account:requestPasswordResetCode', data => {
        const account = accounts.get(data.username);
        if (account && account.email === data.email) {
            account.resetCode = newCode();
            sendEmail(account.email, `Your SEJ Online password reset code: ${account.resetCode}`);
        }
    });

    handle(socket, 'account:resetPassword', data => {
        const account = accounts.get(data.username);
        if (!account || account.email !== data.email || !account.resetCode || account.resetCode !== data.code) refuse('The code is not valid');
        account.password = data.newPassword;
        account.resetCode = null;
    });

    // Question banks
    handle(socket, 'qbank:listAll', () => {
        const account = signedInAccount(socket);
        const list = {};
        for (const bank of banks.values()) {
            if (!bank.deleted && bank.members.has(account.id)) list[bank.id] = { name: bank.name, role: bank.members.get(account.id) };
        }
        return { data: list };
    });

    handle(socket, 'qbank:create', data => {
        const account = signedInAccount(socket);
        if (!data.name) refuse('A question bank needs a name');
        const bank = {
            id: crypto.randomUUID(), name: data.name, members: new Map([[account.id, 'owner']]), categories: new Map(),
            questions: new Map(), pairings: new Set(), log: [], deleted: false,
        };
        banks.set(bank.id, bank);
        logMember(bank, account.id);
        return { data: bank.id };
    });

    handle(socket, 'qbank:rename', data => {
        const bank = bankFor(socket, data, OWNER, 'rename this question bank');
        if (!data.name) refuse('A question bank needs a name');
        bank.name = data.name;
        logEvent(bank, 'qbank:renamed', { name: data.name });
    });

    handle(socket, 'qbank:delete', data => {
        const bank = bankFor(socket, data, OWNER, 'delete this question bank');
        logEvent(bank, 'qbank:deleted', {});
        bank.deleted = true;
        io.socketsLeave(`bank:${bank.id}`);
    });

    handle(socket, 'qbank:sync', data => {
        const bank = bankFor(socket, data, ANY_ROLE, 'open this question bank');
        leaveBankRooms(socket);
        socket.join(`bank:${bank.id}`);
        const since = Number(data.syncVersion) || 0;
        return { events: bank.log.filter(entry => entry.version > since) };
    });

    handle(socket, 'qbank:close', () => {
        leaveBankRooms(socket);
    });

    handle(socket, 'qbank:upsertUser', data => {
        const bank = bankFor(socket, data, EDITORS, 'share this question bank');
        const user = accounts.get(data.username);
        if (!user || user.status === 'pending') refuse('There is no user with that username');
        if (!['editor', 'viewer'].includes(data.role)) refuse('A user can only be made an editor or a viewer');
        if (bank.members.get(user.id) === 'owner') refuse("The owner's role cannot be changed");
        bank.members.set(user.id, data.role);
        logMember(bank, user.id);
    });

    handle(socket, 'qbank:removeUser', data => {
        const bank = bankFor(socket, data, EDITORS, 'share this question bank');
        const role = bank.members.get(data.userId);
        if (!role) refuse('That user is not a member of this question bank');
        if (role === 'owner') refuse('The owner cannot be removed');
        bank.members.delete(data.userId);
        logEvent(bank, 'user:removed', { id: data.userId });
        for (const [, other] of io.sockets.sockets) {
            if (other.data.userId === data.userId) other.leave(`bank:${bank.id}`);
        }
    });

    handle(socket, 'qbank:transferOwner', data => {
        const bank = bankFor(socket, data, OWNER, 'transfer ownership');
        const account = signedInAccount(socket);
        if (!bank.members.has(data.userId) || data.userId === account.id) refuse('That user is not another member of this question bank');
        bank.members.set(data.userId, 'owner');
        bank.members.set(account.id, 'editor');
        logMember(bank, data.userId);
        logMember(bank, account.id);
    });

    // Categories
    handle(socket, 'qbank.categories:create', data => {
        const bank = bankFor(socket, data, EDITORS, 'change this question bank');
        if (!data.name) refuse('A category needs a name');
        if ([...bank.categories.values()].includes(data.name)) refuse('A category with that name already exists');
        const id = crypto.randomUUID();
        bank.categories.set(id, data.name);
        logEvent(bank, 'category:created', { id, name: data.name });
    });

    handle(socket, 'qbank.categories:rename', data => {
        const bank = bankFor(socket, data, EDITORS, 'change this question bank');
        const id = findCategory(bank, data.categoryId);
        if (!data.name) refuse('A category needs a name');
        if ([...bank.categories.entries()].some(([other, name]) => other !== id && name === data.name)) refuse('A category with that name already exists');
        bank.categories.set(id, data.name);
        logEvent(bank, 'category:renamed', { id, name: data.name });
    });

    handle(socket, 'qbank.categories:delete', data => {
        const bank = bankFor(socket, data, EDITORS, 'change this question bank');
        const id = findCategory(bank, data.categoryId);
        bank.categories.delete(id);
        for (const pair of bank.pairings) if (pair.endsWith(`::${id}`)) bank.pairings.delete(pair);
        logEvent(bank, 'category:deleted', { id });
    });

    // Questions
    handle(socket, 'qbank.questions:create', data => {
        const bank = bankFor(socket, data, EDITORS, 'change this question bank');
        const id = crypto.randomUUID();
        bank.questions.set(id, { images: {}, created: false, deleted: false });
        return { questionId: id, questionImgURL: imageURL(socket, bank, id, 'question'), answerImgURL: imageURL(socket, bank, id, 'answer') };
    });

    handle(socket, 'qbank.questions:uploadComplete', data => {
        const bank = bankFor(socket, data, EDITORS, 'change this question bank');
        const question = bank.questions.get(data.questionId);
        if (!question || question.created) refuse('No such question upload');
        if (!question.images.question || !question.images.answer) refuse('The question and answer images have not both been uploaded');
        question.created = true;
        logEvent(bank, 'question:created', {
            id: data.questionId,
            question: imageURL(socket, bank, data.questionId, 'question'),
            answer: imageURL(socket, bank, data.questionId, 'answer'),
        });
    });

    handle(socket, 'qbank.questions:delete', data => {
        const bank = bankFor(socket, data, EDITORS, 'change this question bank');
        // The images stay stored: earlier log entries still name them for clients that sync later.
        findQuestion(bank, data.questionId).deleted = true;
        for (const pair of bank.pairings) if (pair.startsWith(`${data.questionId}::`)) bank.pairings.delete(pair);
        logEvent(bank, 'question:deleted', { id: data.questionId });
    });

    handle(socket, 'qbank.questions:updateCategoryPairing', data => {
        const bank = bankFor(socket, data, EDITORS, 'change this question bank');
        findQuestion(bank, data.questionId);
        findCategory(bank, data.categoryId);
        const pair = `${data.questionId}::${data.categoryId}`;
        const action = data.action === 'add' ? 'add' : 'remove';
        if ((action === 'add') === bank.pairings.has(pair)) return;
        if (action === 'add') bank.pairings.add(pair);
        else bank.pairings.delete(pair);
        logEvent(bank, 'question:categoryPairingUpdated', { id: pair, action });
    });
});

server.listen(port, '127.0.0.1', () => {
    port = server.address().port;
    console.log(`SEJ Online stand-in listening on port ${port}`);
});
